/*
 * Declares a query type that produces a list of clips from a ClipStore.
 */
package com.meldator.corp.copytools.data;

import java.util.List;

public class ClipQueries {

    public interface ClipQuery {
        public List<Clip> query(ClipStore clipStore);
    }

}
