package ru.zaltanix.bible;

/**
 * RefStringBuilder is used to compress a bible quote reference:
 *
 * <pre>
 *      refSb.append(" ");
 *		refSb.append(chapter);
 *		refSb.append(":");
 *		refSb.append(verse);
 * </pre>
 * becomes something like " 1:1-3, 5, 7; 2:1-4" for many quotes.
 */
public class RefStringBuilder {

	private StringBuilder _sb;

	private int currentChapter = -1;
	private int currentVerse = -1;
	private int currentMaxVerse = -1;
	private int pendingChapter = -1;
	private int previousVerse = -1;

	RefStringBuilder(String bookLocalName) {
		_sb = new StringBuilder(bookLocalName);
		_sb.append(' ');
	}

	public RefStringBuilder(String ref, int chapter, int verse) {
		_sb = new StringBuilder(ref);
		_sb.append(' ');
		_sb.append(chapter);
		_sb.append(':');
		_sb.append(verse);
	}

	public RefStringBuilder(FullRef ref) {
		_sb = new StringBuilder(ref.book().getLocalReference());
		_sb.append(' ');
		_sb.append(ref.chapter());
		_sb.append(':');
		_sb.append(ref.verse());
	}

	/**
	 * References must be fed in ascending order. Consecutive verses collapse into a range, and the
	 * range end is written only on flush. Example: (1,4,5), (1,5,5), (2,1,3), (2,2,3) gives
	 * "1:4-2:2".
	 */
	public void append(int chapter, int verse, int maxVerse) {

		// A range carries into the next chapter only if the previous verse was that chapter's last
		// (maxVerse) and the new one is verse 1. Nothing is written in that case.
		boolean newRange =	((pendingChapter != -1) &&
							(currentVerse == currentMaxVerse) &&
							(chapter == (currentChapter + 1)) &&
							(verse == 1));

		if (!newRange) {
			//if chapter is not current then append Chapter: otherwise say Verse;
			if (currentChapter != chapter) {
				if (currentChapter != -1) {
					flush();
					_sb.append("; ");
				}
				_sb.append(chapter);
				_sb.append(':');
			}

			if (verse != currentVerse + 1) {
				if (currentVerse != -1) {
					flush();
					_sb.append(", ");
					pendingChapter = -1;
				} else {
					pendingChapter = chapter;
				}
				_sb.append(verse);
				previousVerse = verse;
			} else {
				//fill chapter but verse might be the same like verse 2
				if (pendingChapter == -1) {
					pendingChapter = chapter;
				}
			}
		}
		currentChapter = chapter;
		currentVerse = verse;
		currentMaxVerse = maxVerse;
	}

	@Override
	public String toString() {
		flush();
		return _sb.toString();
	}

	/**
	 * Writes only the end of a pending range, so a lone "1:1" stays as it is. currentChapter is
	 * kept so the next append still sees a chapter change.
	 */
	private void flush() {
		// if needed append "-", then "chapter:" when the range ends in another chapter, then the last verse
		if ((pendingChapter != -1) && (currentVerse != -1)) {
			if ((pendingChapter != currentChapter) || (currentVerse != previousVerse)) {
				_sb.append('-');
				if (pendingChapter != currentChapter) {
					_sb.append(currentChapter);
					_sb.append(':');
				}
				_sb.append(currentVerse);
			}
		}
		previousVerse = currentVerse = pendingChapter = -1;
	}
}
