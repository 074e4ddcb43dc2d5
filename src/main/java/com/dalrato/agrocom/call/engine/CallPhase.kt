package com.dalrato.agrocom.call.engine

/** UI-фаза звонка, выводимая из снимка состояния. */
enum class CallPhase { IDLE, OUTGOING, INCOMING, CONNECTING, ACTIVE, ENDED }
