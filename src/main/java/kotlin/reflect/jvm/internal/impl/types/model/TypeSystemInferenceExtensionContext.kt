package kotlin.reflect.jvm.internal.impl.types.model

import d.e.b.a.b.i.c.m

/**
 * Adds no members; it only joins the two supertypes into one type.
 */
interface TypeSystemInferenceExtensionContext: m, TypeSystemContext
