// The minified Lottie name the code builds a value callback with: e.c = LottieValueCallback.
package com.airbnb.lottie.e

typealias c<T> = com.airbnb.lottie.value.LottieValueCallback<T>
