/*
 * Groups a serializer, a database, ordered stages and an untyped extra value.
 */
package m3

class RealtimePipeline(val serializer: q.L0_2, val database: k2.PipelineDatabase, val stages: List<u3.Stage>, val extra: Any?)
