package com.example.svotimestamp

import android.content.Context

/**
 * Stores a session the way SvoApiClient.login does, for tests that start the app signed in.
 */
fun signInForTest(context: Context, userId: String = "tester") {
    context.getSharedPreferences("svo_session", Context.MODE_PRIVATE).edit()
        .putString("token", "test-token").putString("user_id", userId).commit()
}
