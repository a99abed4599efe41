/*
 * Page record built by NoteListUtils.queryPage. The constructor stores the name, the list and the
 * flag as given, and the getters return them unchanged, the list included.
 */
package com.evernote.widget.utils;

import java.util.List;

/**
 * One page of a note list for the snippet widget: the list's name, its notes in order, and
 * whether more notes follow this page.
 */
public class NoteListInfo {

    private final String name;
    private final List<NoteInfo> notes;
    private final boolean hasMore;

    public NoteListInfo(String name, List<NoteInfo> notes, boolean hasMore) {
        this.name = name;
        this.notes = notes;
        this.hasMore = hasMore;
    }

    public String getName() {
        return name;
    }

    public List<NoteInfo> getNotes() {
        return notes;
    }

    public boolean hasMore() {
        return hasMore;
    }

    /**
     * linkedNBGuid is null for a note of the user's own account, and the linked notebook's guid
     * for a note in a linked notebook.
     */
    public static class NoteInfo {

        /**
         * Public and mutable; queryPage fills guid, linkedNBGuid and title from cursor columns 0,
         * 1 and 2.
         */
        public String guid;
        public String linkedNBGuid;
        public String title;
    }
}
