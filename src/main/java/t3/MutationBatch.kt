/*
 * Groups mutations written locally together, with their batch id, local write time and base
 * mutations.
 */
package t3

class MutationBatch(val batchId: Int, val localWriteTime: y2.Timestamp, val baseMutations: List<q.Mutation>, val mutations: List<q.Mutation>)
