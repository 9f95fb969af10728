package tech.zendania.components.presentation

/** Marker for what a screen's state is made from. */
interface Result
