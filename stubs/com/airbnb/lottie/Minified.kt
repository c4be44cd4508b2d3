// The minified Lottie names the code calls on the served LottieAnimationView: b() plays, f() cancels.
package com.airbnb.lottie

fun LottieAnimationView.b() = playAnimation()

fun LottieAnimationView.f() = cancelAnimation()

/** a(listener) adds an animator listener. */
fun LottieAnimationView.a(listener: android.animation.Animator.AnimatorListener) = addAnimatorListener(listener)
