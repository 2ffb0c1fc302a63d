// Stand-in for the network UHF reader SDK (driver KLW_UR04PI1): the tags of one inventory round.
package com.impinj.octane;

import java.util.List;

public class TagReport {
    private final List<Tag> tags;

    TagReport(List<Tag> tags) {
        this.tags = tags;
    }

    public List<Tag> getTags() {
        return tags;
    }
}
