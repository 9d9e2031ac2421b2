// Stand-in for Cloud Firestore, which Maven Central does not serve: an in-process document store with the
// members this app calls. Documents live in memory for the life of the process; writes complete at once and
// snapshot listeners are told of every change on the main thread. Tasks are the real Play services ones.
package com.google.firebase.firestore

import android.os.Handler
import android.os.Looper
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

class FirebaseFirestore private constructor() {

    /** Kept as given; the in-memory store has no persistence to switch. */
    var firestoreSettings: FirebaseFirestoreSettings = FirebaseFirestoreSettings.Builder().build()

    private val documents = HashMap<String, Map<String, Any?>>()
    private val listeners = ArrayList<Listener>()
    private val mainHandler = Handler(Looper.getMainLooper())

    fun collection(collectionPath: String): CollectionReference = CollectionReference(this, collectionPath)

    internal fun read(path: String): Map<String, Any?>? = synchronized(this) { documents[path] }

    /** Documents directly under a collection path, in document-id order (Firestore's default order). */
    internal fun readCollection(collectionPath: String): List<Pair<String, Map<String, Any?>>> = synchronized(this) {
        documents.filterKeys { it.substringBeforeLast('/') == collectionPath }.toList().sortedBy { it.first.substringAfterLast('/') }
    }

    internal fun write(path: String, change: (Map<String, Any?>?) -> Map<String, Any?>?): Task<Void> {
        synchronized(this) {
            val old = documents[path]
            val new = try {
                change(old)
            } catch (e: FirebaseFirestoreException) {
                return Tasks.forException(e)
            }
            if (new == old) return Tasks.forResult(null)
            if (new == null) documents.remove(path) else documents[path] = new
            listeners.filter { it.watches(path) }.forEach { post(it) }
        }
        return Tasks.forResult(null)
    }

    internal fun listen(watches: (String) -> Boolean, deliver: () -> Unit): ListenerRegistration {
        val listener = Listener(watches, deliver)
        synchronized(this) { listeners.add(listener) }
        post(listener)
        return ListenerRegistration {
            synchronized(this) { listeners.remove(listener) }
            listener.removed = true
        }
    }

    private fun post(listener: Listener) {
        mainHandler.post { if (!listener.removed) listener.deliver() }
    }

    private class Listener(val watches: (String) -> Boolean, val deliver: () -> Unit) {
        @Volatile var removed = false
    }

    companion object {
        private val shared by lazy { FirebaseFirestore() }

        @JvmStatic
        fun getInstance(): FirebaseFirestore = shared

        /** Stored form of a value: whole numbers as Long, other numbers as Double, maps and lists element by element. */
        internal fun normalize(value: Any?): Any? = when (value) {
            is Byte, is Short, is Int, is Long -> (value as Number).toLong()
            is Float, is Double -> (value as Number).toDouble()
            is Map<*, *> -> value.entries.associate { it.key.toString() to normalize(it.value) }
            is Collection<*> -> value.map { normalize(it) }
            is Array<*> -> value.map { normalize(it) }
            else -> value
        }

        /** Applies [fields] on top of [base]; a FieldValue.increment adds to the number already there. */
        internal fun apply(base: Map<String, Any?>, fields: Map<*, *>): Map<String, Any?> {
            val result = LinkedHashMap(base)
            for ((key, value) in fields) {
                val name = key.toString()
                result[name] = if (value is FieldValue.Increment) value.addTo(base[name]) else normalize(value)
            }
            return result
        }
    }
}

class FirebaseFirestoreSettings private constructor(private val persistenceEnabled: Boolean) {
    class Builder {
        @set:JvmName("assignPersistenceEnabled")
        var isPersistenceEnabled: Boolean = true

        fun setPersistenceEnabled(enabled: Boolean): Builder {
            isPersistenceEnabled = enabled
            return this
        }

        fun build(): FirebaseFirestoreSettings = FirebaseFirestoreSettings(isPersistenceEnabled)
    }
}

fun interface EventListener<T> {
    fun onEvent(value: T?, error: FirebaseFirestoreException?)
}

fun interface ListenerRegistration {
    fun remove()
}

class FirebaseFirestoreException(message: String, val code: Code) : Exception(message) {
    enum class Code { NOT_FOUND }
}

class SetOptions private constructor(internal val merge: Boolean) {
    companion object {
        @JvmStatic
        fun merge(): SetOptions = SetOptions(true)
    }
}

abstract class FieldValue internal constructor() {
    internal class Increment(private val operand: Number) : FieldValue() {
        fun addTo(current: Any?): Any = when {
            current !is Number -> operand
            current is Long && operand is Long -> current + operand
            else -> current.toDouble() + operand.toDouble()
        }
    }

    companion object {
        @JvmStatic
        fun increment(l: Long): FieldValue = Increment(l)

        @JvmStatic
        fun increment(l: Double): FieldValue = Increment(l)
    }
}
