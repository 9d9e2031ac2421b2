// Stand-in for Cloud Functions for Firebase, which Maven Central does not serve. The functions themselves are
// server code this app does not hold, so a call completes at once with an empty result.
package com.google.firebase.functions

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFunctions private constructor() {
    fun getHttpsCallable(name: String): HttpsCallableReference = HttpsCallableReference(name)

    companion object {
        private val shared by lazy { FirebaseFunctions() }

        @JvmStatic
        fun getInstance(): FirebaseFunctions = shared
    }
}

class HttpsCallableReference internal constructor(private val name: String) {
    fun call(data: Any?): Task<HttpsCallableResult> = Tasks.forResult(HttpsCallableResult())
}

class HttpsCallableResult internal constructor()
