// Stand-in for the network UHF reader SDK (driver KLW_UR04PI1): receives the tags of each inventory round.
package com.impinj.octane;

public interface TagReportListener {
    void onTagReported(ImpinjReader reader, TagReport report);
}
