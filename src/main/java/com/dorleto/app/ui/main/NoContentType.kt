package com.dorleto.app.ui.main

// Default per-item lambda: yields null for every item
internal object NoContentType : (Any?) -> Any? { override fun invoke(item: Any?): Any? = null }
