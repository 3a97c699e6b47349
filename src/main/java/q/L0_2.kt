package q

import Q3.Value
import Q3.Write
import com.google.protobuf.Timestamp
import java.util.concurrent.atomic.AtomicBoolean
import s3.ResourcePath
import x.Assert

/**
 * One class in four roles: a method call (b = method name, c_2 = arguments), a channel holding its delegate in c_2,
 * a reply whose b(x) hands x to [sink] once, and a document serializer for the database id b (an s3.DatabaseId).
 */
class L0_2 @JvmOverloads constructor(@JvmField val b: Any?, @JvmField var c_2: Any? = null, private val sink: ((Any?) -> Unit)? = null) {
    private val replied = AtomicBoolean()

    fun b(reply: Any?) {
        // A second call throws IllegalStateException, so sink receives only the first reply.
        check(replied.compareAndSet(false, true)) { "Reply already submitted" }
        sink?.invoke(reply)
    }

    /** The key of the document named `projects/<p>/databases/<d>/documents/<path>` in this database. */
    fun decodeKey(name: String): s3.DocumentKey {
        // For example, "projects/p/databases/d/documents/rooms/a" gives the key rooms/a.
        val resource = ResourcePath.fromString(name)
        Assert.hardAssert(isValidResourceName(resource), "Tried to deserialize invalid key %s", resource)
        val database = b as s3.DatabaseId
        // Segments 1 and 3 must name this serializer's project and database.
        Assert.hardAssert(resource.segments[1] == database.projectId && resource.segments[3] == database.databaseId, "Tried to deserialize key from different database %s", resource)
        return s3.DocumentKey(extractLocalPath(resource))
    }

    fun decodeMutation(write: Write): Mutation {
        val update = write.update
        return when {
            // An update decodes to a set or a patch. A delete decodes with a null value and no
            // mask.
            update != null -> Mutation(decodeKey(update.name), s3.ObjectValue.fromMap(update.fields), write.mask, write.updateTransforms.toList())
            write.delete != null -> Mutation(decodeKey(write.delete), null, null, emptyList())
            else -> Assert.fail("Unknown mutation operation %s", write)
        }
    }

    companion object {
        @JvmStatic
        fun decodeVersion(timestamp: Timestamp) = s3.TimestampVersion(decodeTimestamp(timestamp))

        @JvmStatic
        fun decodeTimestamp(timestamp: Timestamp) = y2.Timestamp(timestamp.seconds, timestamp.nanos)

        @JvmStatic
        fun decodeExpr(value: Value): u3.Expr = when (value.valueCase) {
            // Case 12 is a field reference and case 13 a function whose arguments decode
            // recursively. Every other case is kept as a constant.
            12 -> u3.Field(value.payload as String)
            13 -> (value.payload as Q3.FunctionValue).let { u3.FunctionExpr(it.name, it.args.map(::decodeExpr)) }
            else -> u3.Constant(value)
        }

        @JvmStatic
        fun isValidResourceName(path: ResourcePath) = path.segments.size >= 4 && path.segments[0] == "projects" && path.segments[2] == "databases"

        /** The document path inside a resource name, after `projects/<p>/databases/<d>/documents`. */
        @JvmStatic
        fun extractLocalPath(resourceName: ResourcePath): ResourcePath {
            Assert.hardAssert(resourceName.segments.size > 4 && resourceName.segments[4] == "documents", "Tried to deserialize invalid key %s", resourceName)
            // Drops the five segments up to and including "documents".
            return ResourcePath(resourceName.segments.drop(5))
        }

        @JvmStatic
        fun decodeQueryTarget(parent: String, query: Q3.StructuredQuery): p3.Target {
            val resource = ResourcePath.fromString(parent)
            Assert.hardAssert(isValidResourceName(resource), "Tried to deserialize invalid key %s", resource)
            // Exactly four segments name the database root, so the path is empty.
            val path = if (resource.segments.size == 4) ResourcePath.EMPTY else extractLocalPath(resource)
            // With no collection id, the target is the path itself.
            val id = query.collectionId ?: return p3.Query(path, null).toTarget()
            // allDescendants makes the id a collection group under path; otherwise the id is
            // appended. For example, rooms/a with "msgs" gives rooms/a/msgs.
            return if (query.allDescendants) p3.Query(path, id).toTarget() else p3.Query(ResourcePath(path.segments + id), null).toTarget()
        }
    }
}

/** A decoded write to [key]: a set of [value], or a patch of its [mask] fields when there is a mask, or a delete when [value] is null; [transforms] apply after it. */
class Mutation(val key: s3.DocumentKey, val value: s3.ObjectValue?, val mask: List<String>?, val transforms: List<Q3.FieldTransform>)
