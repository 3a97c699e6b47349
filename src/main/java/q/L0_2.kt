package q

import Q3.Y0_2
import Q3.b1_2
import com.google.protobuf.B0_2
import java.util.concurrent.atomic.AtomicBoolean
import s3.m_2
import x.d_2

/**
 * One class in four roles: a method call (b = method name, c_2 = arguments), a channel holding its delegate in c_2,
 * a reply whose b(x) hands x to [sink] once, and a document serializer for the database id b (an s3.f_2).
 */
class L0_2 @JvmOverloads constructor(@JvmField val b: Any?, @JvmField var c_2: Any? = null, private val sink: ((Any?) -> Unit)? = null) {
    private val replied = AtomicBoolean()

    fun b(reply: Any?) {
        check(replied.compareAndSet(false, true)) { "Reply already submitted" }
        sink?.invoke(reply)
    }

    /** The key of the document named `projects/<p>/databases/<d>/documents/<path>` in this database. */
    fun u(name: String): s3.h_2 {
        val resource = m_2.n(name)
        d_2.g(N(resource), "Tried to deserialize invalid key %s", resource)
        val database = b as s3.f_2
        d_2.g(resource.a[1] == database.projectId && resource.a[3] == database.databaseId, "Tried to deserialize key from different database %s", resource)
        return s3.h_2(I(resource))
    }

    fun v(write: b1_2): Mutation {
        val update = write.update
        return when {
            update != null -> Mutation(u(update.z()), s3.l_2.e(update.y()), write.mask, write.updateTransforms.toList())
            write.delete != null -> Mutation(u(write.delete), null, null, emptyList())
            else -> d_2.f("Unknown mutation operation %s", write)
        }
    }

    companion object {
        @JvmStatic
        fun z(timestamp: B0_2) = s3.n_2(y(timestamp))

        @JvmStatic
        fun y(timestamp: B0_2) = y2.r_2(timestamp.x(), timestamp.w())

        @JvmStatic
        fun s(value: Y0_2): u3.r_2 = when (value.valueCase) {
            12 -> u3.Field(value.payload as String)
            13 -> (value.payload as Q3.FunctionValue).let { u3.FunctionExpr(it.name, it.args.map(::s)) }
            else -> u3.Constant(value)
        }

        @JvmStatic
        fun N(path: m_2) = path.a.size >= 4 && path.a[0] == "projects" && path.a[2] == "databases"

        /** The document path inside a resource name, after `projects/<p>/databases/<d>/documents`. */
        @JvmStatic
        fun I(resourceName: m_2): m_2 {
            d_2.g(resourceName.a.size > 4 && resourceName.a[4] == "documents", "Tried to deserialize invalid key %s", resourceName)
            return m_2(resourceName.a.drop(5))
        }

        @JvmStatic
        fun x(parent: String, query: Q3.StructuredQuery): p3.H_2 {
            val resource = m_2.n(parent)
            d_2.g(N(resource), "Tried to deserialize invalid key %s", resource)
            val path = if (resource.a.size == 4) m_2.b else I(resource)
            val id = query.collectionId ?: return p3.y_2(path, null).h()
            return if (query.allDescendants) p3.y_2(path, id).h() else p3.y_2(m_2(path.a + id), null).h()
        }
    }
}

/** A decoded write to [key]: a set of [value], or a patch of its [mask] fields when there is a mask, or a delete when [value] is null; [transforms] apply after it. */
class Mutation(val key: s3.h_2, val value: s3.l_2?, val mask: List<String>?, val transforms: List<Q3.A_2>)
