/*
 * A mutation names one key; a batch groups mutations under an ID.
 */
package app.mutation

class Mutation(@JvmField val key: String)

class MutationBatch(@JvmField val batchId: Int, @JvmField val mutations: List<Mutation>)
