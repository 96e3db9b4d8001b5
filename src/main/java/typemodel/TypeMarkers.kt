/*
 * Empty marker interfaces: a SimpleTypeMarker is also a TypeMarker, while the constructor and
 * parameter markers stand on their own.
 */
package typemodel

/**
 * Markers of a type system's types, simple types, type constructors and type parameters.
 */
interface TypeMarker

interface SimpleTypeMarker : TypeMarker

interface TypeConstructorMarker

interface TypeParameterMarker
