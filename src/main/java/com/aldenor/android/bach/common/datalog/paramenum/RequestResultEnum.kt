/*
 * Lists five request outcomes, from success through too few results to failure.
 */
package com.aldenor.android.bach.common.datalog.paramenum

public enum class RequestResultEnum {
    success,
    no_requst_result,
    no_enough_result,
    no_network,
    failed
}
