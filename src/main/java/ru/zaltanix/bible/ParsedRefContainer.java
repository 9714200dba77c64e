/*
 * Holds groups of alternative references. addRef appends to the most recent group, so addList must
 * be called first, or get throws IndexOutOfBoundsException.
 */
package ru.zaltanix.bible;

import java.util.ArrayList;
import java.util.List;

class ParsedRefContainer extends ArrayList<List<ParsedRef>> {
    private static final long serialVersionUID = 4233002865985106987L;

    void addList() {
        add(new ArrayList<ParsedRef>());
    }

    void addRef(ParsedRef ref) {
        get(size()-1).add(ref);
    }
}
