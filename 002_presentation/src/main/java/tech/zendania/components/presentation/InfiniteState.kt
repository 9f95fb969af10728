package tech.zendania.components.presentation

/** Marker for a screen's state. */
interface InfiniteState
