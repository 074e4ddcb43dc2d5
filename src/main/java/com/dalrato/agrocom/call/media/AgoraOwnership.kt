/*
 * Holds an optional resolver, supplied by the app, that the SDK can ask to release an RTC engine
 * held elsewhere in the process; volatile so a value set on one thread is visible to others.
 */
package com.dalrato.agrocom.call.media

/**
 * Agora RTC 엔진 단일 소유권 조정(app 이 구현, SDK 가 조회).
 *
 * 같은 프로세스의 다른 주체(앱)가 엔진을 쥐고 있으면 [Resolver] 를 통해 release 하게 해,
 * SDK 가 깨끗한 엔진을 얻을 수 있게 한다.
 */
object AgoraOwnership {

    interface Resolver {
        /**
         * 다른 주체(앱 측)의 엔진을 release. release 발생 시 true(=엔진이 죽었을 수 있음 →
         * 호출자가 깨끗한 재생성을 강제), 애초에 다른 주체가 쥔 엔진이 없으면 false.
         */
        fun releaseForeignEngine(): Boolean
    }

    @Volatile var resolver: Resolver? = null
}
