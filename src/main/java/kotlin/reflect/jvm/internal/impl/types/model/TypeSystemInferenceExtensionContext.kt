/*
 * Declares an inference context that combines the common-supertype and base type-system contexts.
 */
package kotlin.reflect.jvm.internal.impl.types.model

interface TypeSystemInferenceExtensionContext: TypeSystemCommonSuperTypesContext, TypeSystemContext
