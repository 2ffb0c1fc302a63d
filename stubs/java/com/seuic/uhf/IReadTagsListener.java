// Stand-in for the com.seuic.uhf reader SDK: the listener that inventory hands each round of tags to.
package com.seuic.uhf;

import java.util.List;

public interface IReadTagsListener {
    void onReadTags(List<EPC> tags);
}
