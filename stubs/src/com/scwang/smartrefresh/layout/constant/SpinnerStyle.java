// Stand-in for SmartRefreshLayout 1.0.2 (not served by any registry): only what the app calls.
package com.scwang.smartrefresh.layout.constant;

public enum SpinnerStyle {
    Translate,
    Scale,
    FixedBehind,
    FixedFront,
    MatchLayout
}
