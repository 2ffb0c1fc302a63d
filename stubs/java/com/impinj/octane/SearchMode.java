// Stand-in for the network UHF reader SDK (driver KLW_UR04PI1): the inventory search mode.
package com.impinj.octane;

public enum SearchMode {
    /**
     * Only SingleTarget here; the SDK's enum has more modes, such as DualTarget.
     */
    SingleTarget
}
