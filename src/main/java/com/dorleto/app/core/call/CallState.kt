package com.dorleto.app.core.call

/** Where the friend call stands, as DirectCallController drives it. */
enum class CallState { IDLE, INCOMING, OUTGOING, CONNECTED }
