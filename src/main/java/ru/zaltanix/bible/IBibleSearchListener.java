package ru.zaltanix.bible;

/** Слушатель прогресса и результатов поиска. */
public interface IBibleSearchListener {
    void onComplete();
    void onItemFound(FullRef ref);
    /**
     * Percent from 0 to 100; BibleSearch sends 100 just before onComplete.
     */
    void onProgress(int progress);
    void onError(Throwable result);
    boolean isCancelled();
}
