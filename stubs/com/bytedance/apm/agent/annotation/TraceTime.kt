// Stand-in for the vendor's APM annotation TraceTime (com.bytedance.apm.agent.annotation, not served): marks a method to time.
package com.bytedance.apm.agent.annotation

@Retention(AnnotationRetention.RUNTIME)
@Target(AnnotationTarget.FUNCTION)
annotation class TraceTime(val category: String, val scene: String)
