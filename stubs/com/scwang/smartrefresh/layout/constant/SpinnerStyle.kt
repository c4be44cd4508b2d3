// Stand-in for SmartRefreshLayout 1.1 (not served): how a header or footer moves with the pull.
package com.scwang.smartrefresh.layout.constant

enum class SpinnerStyle { Translate, FixedBehind, FixedFront, MatchLayout, Scale }
