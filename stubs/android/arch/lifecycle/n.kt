// Adapter for the minified lifecycle name `n` (= ViewModel), the base class of the view models.
package android.arch.lifecycle

typealias n = ViewModel
