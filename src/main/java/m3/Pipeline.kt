package m3

class e0_2(val serializer: q.L0_2, val database: k2.r1_2, val stages: List<u3.O_2>, val extra: Any?)
