/*
 * Hands out the ClassIds of six JVM annotations and of the REPEATABLE_ANNOTATION name, and tells
 * whether a compiled Kotlin class carries the repeatable-container meta-annotation. Each id is
 * made once with ClassId.topLevel from a qualified name in JvmAnnotationNames. The check walks the
 * class's own annotations with a visitor and keeps only a flag set by a match.
 */
package reflection

import kotlin.reflect.jvm.internal.impl.descriptors.SourceElement
import kotlin.reflect.jvm.internal.impl.load.java.JvmAbi
import kotlin.reflect.jvm.internal.impl.load.java.JvmAnnotationNames
import kotlin.reflect.jvm.internal.impl.load.kotlin.KotlinJvmBinaryClass
import kotlin.reflect.jvm.internal.impl.name.ClassId

object SpecialJvmAnnotations {

    /**
     * The LinkedHashSet keeps these ids in the listed order.
     */
    private val specialAnnotations: Set<ClassId> = setOf(
            JvmAnnotationNames.METADATA_FQ_NAME,
            JvmAnnotationNames.JETBRAINS_NOT_NULL_ANNOTATION,
            JvmAnnotationNames.JETBRAINS_NULLABLE_ANNOTATION,
            JvmAnnotationNames.TARGET_ANNOTATION,
            JvmAnnotationNames.RETENTION_ANNOTATION,
            JvmAnnotationNames.DOCUMENTED_ANNOTATION,
        ).mapTo(LinkedHashSet()) { ClassId.topLevel(it) }

    private val javaLangAnnotationRepeatable: ClassId = ClassId.topLevel(JvmAnnotationNames.REPEATABLE_ANNOTATION)

    fun repeatableAnnotation(): ClassId = javaLangAnnotationRepeatable

    /**
     * Each call returns the same set, which iterates in the order listed above.
     */
    fun specialAnnotationIds(): Set<ClassId> = specialAnnotations

    fun isAnnotatedWithContainerMetaAnnotation(klass: KotlinJvmBinaryClass): Boolean {
        var found = false
        // The callback returns null for every classId and only records whether any classId equals
        // JvmAbi.REPEATABLE_ANNOTATION_CONTAINER_META_ANNOTATION.
        klass.loadClassAnnotations(
            object : KotlinJvmBinaryClass.AnnotationVisitor {
                override fun visitEnd() {}

                override fun visitAnnotation(
                    classId: ClassId,
                    source: SourceElement,
                ): KotlinJvmBinaryClass.AnnotationArgumentVisitor? {
                    if (classId == JvmAbi.INSTANCE.getREPEATABLE_ANNOTATION_CONTAINER_META_ANNOTATION()) {
                        // Once set, found stays true; later annotations cannot clear it.
                        found = true
                    }
                    return null
                }
            },
            null,
        )
        // Read only after loadClassAnnotations returns, once the visitor has seen the class's
        // annotations.
        return found
    }
}
