/*
 * Sends instance requests for activities to a remote service: it fetches one instance, posts start
 * or stop actions and deletes instances. getInstance first checks the application's cache. Each
 * request carries the application's auth headers and goes through getLiveData, which turns the
 * client's callback into LiveData. Results are observed against the calling activity's lifecycle.
 * Failures reach fail with an expired flag, which is true when the message contains "401
 * Unauthorized". A fetched instance is cached, and start, stop and delete remove the cache entry.
 * If the application has no client, nothing is sent and neither callback runs.
 */
package com.branerix.ion.mobile.alarms.data

import android.arch.lifecycle.Lifecycle
import android.arch.lifecycle.LifecycleOwner
import android.arch.lifecycle.LiveData
import android.arch.lifecycle.MutableLiveData
import android.arch.lifecycle.Observer
import android.support.v7.app.AppCompatActivity
import android.util.Log
import com.branerix.ion.mobile.alarms.EditActivity
import com.branerix.ion.mobile.alarms.MainActivity
import com.branerix.ion.mobile.alarms.app.AlarmsApplication
import ion.api.sdk.android.client.HttpMethod
import ion.api.sdk.android.client.IonApiClient
import ion.api.sdk.android.client.callback.RequestCallback
import ion.api.sdk.android.client.request.Request
import org.json.JSONObject

/**
 * Returns empty LiveData at once. A success posts the response with postValue, so it may arrive on
 * a background thread and is still delivered on the main thread. A failure never sets the
 * LiveData; it only passes the exception message, which may be null, to errorHandler.
 */
fun <T, D> IonApiClient.getLiveData(request: Request<T>, responseType: Class<D>, errorHandler: (error: String?) -> Unit): LiveData<D> {
  val data = MutableLiveData<D>()
  val call = newCall(request, responseType)
  call.enqueue(object : RequestCallback<D> {
    override fun onSuccess(request: Request<*>, response: D) {
      data.postValue(response)
    }

    override fun onFailure(request: Request<*>, exception: Exception) {
      errorHandler(exception.message)
    }
  })
  return data
}

// fail receives the error message and whether the request was rejected as unauthorized
fun AppCompatActivity.getInstance(instanceId: Int, success: (instance: JSONObject) -> Unit, fail: (error: String?, expired: Boolean) -> Unit) {
  val app = applicationContext as AlarmsApplication
  val instance = app.getCachedItem(instanceId)
  if (instance != null) {
    // On a cache hit, success runs synchronously and no request is made.
    success(instance)
  } else {
    val request = Request.builder(HttpMethod.GET, "instance/${instanceId}", Void::class.java)
        .apply { headers(app.authHeaders) }
        .build()

    val client = app.ionServicesClient
    if (client != null) {
      val data = client.getLiveData(request, JSONObject::class.java) { error ->
        Log.e(javaClass.name, error.toString())
        // The expired flag comes from a substring match on the message, so a null message counts
        // as not expired.
        if (error != null && error.contains("401 Unauthorized")) {
          fail(error, true)
        } else {
          fail(error, false)
        }
      }

      // The anonymous owner uses the activity's lifecycle. A response is delivered only while the
      // activity is at least started, and the observer is removed when the activity is destroyed.
      data.observe(
          object : LifecycleOwner {
            override fun getLifecycle(): Lifecycle {
              return this@getInstance.lifecycle
            }
          },
          object : Observer<JSONObject> {
            override fun onChanged(jsonObject: JSONObject?) {
              // A null value is skipped, so it neither caches nor calls success.
              if (jsonObject != null) {
                app.cacheItem(jsonObject)
                success(jsonObject)
              }
            }
          })
    }
  }
}

/**
 * startInstance and stopInstance share this method. The action becomes the last path segment:
 * instance 7 with "stop" posts to instance/7/stop.
 */
private fun postInstanceAction(activity: AppCompatActivity, instanceId: Int, action: String, success: (instance: JSONObject) -> Unit, fail: (error: String?, expired: Boolean) -> Unit) {
  val app = activity.applicationContext as AlarmsApplication

  val request = Request.builder(HttpMethod.POST, "instance/$instanceId/$action", Void::class.java)
          .apply { headers(app.authHeaders) }
          .build()

  val client = app.ionServicesClient
  if (client != null) {
    val data = client.getLiveData(request, JSONObject::class.java) { error ->
      Log.e(activity.javaClass.name, error.toString())
      if (error != null && error.contains("401 Unauthorized")) {
        fail(error, true)
      } else {
        fail(error, false)
      }
    }

    data.observe(
            object : LifecycleOwner {
              override fun getLifecycle(): Lifecycle {
                return activity.lifecycle
              }
            },
            object : Observer<JSONObject> {
              override fun onChanged(jsonObject: JSONObject?) {
                // The cached copy is dropped so that the next getInstance fetches the instance's
                // new state instead of the old one.
                app.removeCachedItem(instanceId)
                success(jsonObject!!)
              }
            })
  }
}

fun EditActivity.startInstance(instanceId: Int, success: (instance: JSONObject) -> Unit, fail: (error: String?, expired: Boolean) -> Unit) {
  postInstanceAction(this, instanceId, "start", success, fail)
}

fun MainActivity.stopInstance(instanceId: Int, success: (instance: JSONObject) -> Unit, fail: (error: String?, expired: Boolean) -> Unit) {
  postInstanceAction(this, instanceId, "stop", success, fail)
}

/**
 * Unlike start and stop, success takes no argument, because the response type is Void.
 */
fun MainActivity.deleteInstance(instanceId: Int, success: () -> Unit, fail: (error: String?, expired: Boolean) -> Unit) {
  val app = applicationContext as AlarmsApplication
  val request = Request.builder(HttpMethod.DELETE, "instance/$instanceId", Void::class.java)
          .apply { headers(app.authHeaders) }
          .build()

  val client = app.ionServicesClient
  if (client != null) {
    val data = client.getLiveData(request, Void::class.java) { error ->
      Log.e(javaClass.name, error.toString())
      if (error != null && error.contains("401 Unauthorized")) {
        fail(error, true)
      } else {
        fail(error, false)
      }
    }

    data.observe(
            object : LifecycleOwner {
              override fun getLifecycle(): Lifecycle {
                return this@deleteInstance.lifecycle
              }
            },
            object : Observer<Void> {
              // A Void response can only be null. A successful call therefore arrives here as
              // null, and that change alone counts as success.
              override fun onChanged(response: Void?) {
                app.removeCachedItem(instanceId)
                success()
              }
            })
  }
}
