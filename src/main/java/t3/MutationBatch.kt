package t3

class i_2(val batchId: Int, val localWriteTime: y2.r_2, val baseMutations: List<q.Mutation>, val mutations: List<q.Mutation>)
