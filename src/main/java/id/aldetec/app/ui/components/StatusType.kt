/*
 * Lists the four banner kinds that StatusBanner maps to color pairs.
 */
package id.aldetec.app.ui.components

enum class StatusType { Error, Success, Warning, Info }
