// Stand-in for Cloud Firestore (see FirebaseFirestore.kt): document and collection references and queries.
package com.google.firebase.firestore

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class DocumentReference internal constructor(private val firestore: FirebaseFirestore, val path: String) {
    val id: String get() = path.substringAfterLast('/')

    fun collection(collectionPath: String): CollectionReference = CollectionReference(firestore, "$path/$collectionPath")

    fun get(): Task<DocumentSnapshot> = Tasks.forResult(snapshot())

    /**
     * Only a Map works here; Firestore also accepts a plain object and stores its properties.
     */
    fun set(data: Any): Task<Void> = firestore.write(path) { FirebaseFirestore.apply(emptyMap(), data as Map<*, *>) }

    fun set(data: Any, options: SetOptions): Task<Void> =
        firestore.write(path) { old -> FirebaseFirestore.apply(if (options.merge) old.orEmpty() else emptyMap(), data as Map<*, *>) }

    /**
     * A dotted name stays one top-level key here; Firestore updates the nested field.
     */
    fun update(field: String, value: Any?): Task<Void> = firestore.write(path) { old ->
        if (old == null) throw FirebaseFirestoreException("No document to update: $path", FirebaseFirestoreException.Code.NOT_FOUND)
        FirebaseFirestore.apply(old, mapOf(field to value))
    }

    fun delete(): Task<Void> = firestore.write(path) { null }

    fun addSnapshotListener(listener: EventListener<DocumentSnapshot>): ListenerRegistration =
        firestore.listen({ it == path }) { listener.onEvent(snapshot(), null) }

    private fun snapshot() = DocumentSnapshot(this, firestore.read(path))
}

open class Query internal constructor(
    internal val firestore: FirebaseFirestore,
    internal val collectionPath: String,
    private val filters: List<Pair<String, Any?>> = emptyList(),
    private val order: Pair<String, Direction>? = null
) {
    enum class Direction { ASCENDING, DESCENDING }

    fun whereEqualTo(field: String, value: Any?): Query =
        Query(firestore, collectionPath, filters + (field to FirebaseFirestore.normalize(value)), order)

    /**
     * A later orderBy replaces this one here; Firestore adds it as a further sort key.
     */
    fun orderBy(field: String, direction: Direction = Direction.ASCENDING): Query =
        Query(firestore, collectionPath, filters, field to direction)

    fun get(): Task<QuerySnapshot> = Tasks.forResult(snapshot())

    fun addSnapshotListener(listener: EventListener<QuerySnapshot>): ListenerRegistration =
        firestore.listen({ it.substringBeforeLast('/') == collectionPath }) { listener.onEvent(snapshot(), null) }

    private fun snapshot(): QuerySnapshot {
        var docs = firestore.readCollection(collectionPath).filter { (_, data) ->
            filters.all { (field, value) -> data.containsKey(field) && compare(data[field], value) == 0 }
        }
        if (order != null) {
            val (field, direction) = order
            // Like Firestore, ordering by a field leaves out documents that lack it.
            docs = docs.filter { it.second.containsKey(field) }.sortedWith { a, b -> compare(a.second[field], b.second[field]) }
            if (direction == Direction.DESCENDING) docs = docs.reversed()
        }
        return QuerySnapshot(docs.map { (path, data) -> DocumentSnapshot(DocumentReference(firestore, path), data) })
    }

    private fun compare(a: Any?, b: Any?): Int = when {
        a is Number && b is Number -> a.toDouble().compareTo(b.toDouble())
        a is String && b is String -> a.compareTo(b)
        a is Boolean && b is Boolean -> a.compareTo(b)
        a == b -> 0
        else -> (a?.javaClass?.name ?: "").compareTo(b?.javaClass?.name ?: "").let { if (it == 0) 1 else it }
    }
}

class CollectionReference internal constructor(firestore: FirebaseFirestore, path: String) : Query(firestore, path) {
    /** A reference with a new random id; nothing is stored until it is written. */
    fun document(): DocumentReference = document(UUID.randomUUID().toString().replace("-", "").take(20))

    fun document(documentPath: String): DocumentReference = DocumentReference(firestore, "$collectionPath/$documentPath")
}
