// Stand-in for Firebase's instance id: the token is made once per install and kept in the app's
// own preferences; the result comes as a served play-services Task.
package com.google.firebase.iid

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class InstanceIdResult(val id: String, val token: String)

class FirebaseInstanceId private constructor(private val context: Context) {

    val instanceId: Task<InstanceIdResult>
        get() {
            val preferences = context.getSharedPreferences("instance_id", Context.MODE_PRIVATE)
            val token = preferences.getString("token", null)
                ?: UUID.randomUUID().toString().also { preferences.edit().putString("token", it).apply() }
            // The task is complete at once, unlike Firebase's, whose instanceId task finishes
            // asynchronously.
            return Tasks.forResult(InstanceIdResult(token.substringBefore('-'), token))
        }

    companion object {
        @JvmStatic
        fun getInstance() = FirebaseInstanceId(
            Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null) as Context
        )
    }
}
