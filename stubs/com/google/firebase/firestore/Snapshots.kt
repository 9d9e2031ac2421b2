// Stand-in for Cloud Firestore (see FirebaseFirestore.kt): read-only views of documents and query results.
package com.google.firebase.firestore

open class DocumentSnapshot internal constructor(val reference: DocumentReference, private val data: Map<String, Any?>?) {
    val id: String get() = reference.id

    fun exists(): Boolean = data != null

    /**
     * A dotted name is read as one top-level key here; Firestore follows it into nested maps.
     */
    fun get(field: String): Any? = data?.get(field)

    fun getString(field: String): String? = typed<String>(field)

    fun getBoolean(field: String): Boolean? = typed<Boolean>(field)

    fun getLong(field: String): Long? = typed<Number>(field)?.toLong()

    fun getDouble(field: String): Double? = typed<Number>(field)?.toDouble()

    private inline fun <reified T> typed(field: String): T? {
        val value = get(field) ?: return null
        return value as? T ?: throw RuntimeException("Field '$field' is not a ${T::class.java.name}")
    }
}

class QuerySnapshot internal constructor(val documents: List<DocumentSnapshot>) {
    fun size(): Int = documents.size
}
