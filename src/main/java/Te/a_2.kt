package Te

import Xe.h0_2
import gf.H_2
import gf.I_2
import qf.x_2
import xf.b_2

object a_2 {

    /**
     * The LinkedHashSet keeps these ids in the listed order.
     */
    private val b: Set<b_2> = setOf(
            I_2.a,
            I_2.l,
            I_2.m,
            I_2.d,
            I_2.f,
            I_2.i,
        ).mapTo(LinkedHashSet(), b_2.d::c)

    private val c: b_2 = b_2.d.c(I_2.j)

    fun a(): b_2 = c

    fun b(): Set<b_2> = b

    fun c(klass: x_2): Boolean {
        var found = false
        // The callback returns null for every classId and only records whether any classId equals
        // H_2.a.a().
        klass.e(
            object : x_2.c_2 {
                override fun a() {}

                override fun c(
                    classId: b_2,
                    source: h0_2,
                ): x_2.a_2? {
                    if (classId == H_2.a.a()) {
                        found = true
                    }
                    return null
                }
            },
            null,
        )
        return found
    }
}
