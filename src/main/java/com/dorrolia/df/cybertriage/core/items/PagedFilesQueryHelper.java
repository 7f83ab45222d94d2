/*
 * Thin static pass-through: getPagedFiles forwards the page reference, collection id and excluded
 * ids unchanged to QueryHelper.getFilesPaged and returns its list.
 */
package com.dorrolia.df.cybertriage.core.items;

import com.dorrolia.df.cybertriage.core.items.type.CTFile;

import java.util.List;
import java.util.Set;

public class PagedFilesQueryHelper {

    public static List<CTFile> getPagedFiles(long pageReference, Long collectionId, Set<Long> excludedIds) {
        return QueryHelper.getFilesPaged(pageReference, collectionId, excludedIds);
    }
}
