// Stand-in for the Seuic UHF reader SDK: the listener that inventory hands each round of tags to.
package com.seuic.uhf;

import java.util.List;

public interface IReadTagsListener {
    void onReadTags(List<EPC> tags);
}
