/*
 * Runs a set of library classes through their public calls under Robolectric. Each test builds the
 * small fakes it needs and checks what the caller gets back. The private types at the top form a
 * toy type system and some descriptor fakes. Types answers every type-system question straight
 * from the fields of Type. The companion's constructorOf ties a declaration to its parameter list,
 * both for the alias fakes and for the lookups made against an expansion. The Android-facing tests
 * share state only through process-wide pieces: the startup holder, shadowed system services, the
 * static web-settings user agent and shared preferences.
 */
package types

import android.content.Context
import android.os.Bundle
import android.telephony.SubscriptionManager
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleRegistry
import androidx.recyclerview.widget.RecyclerView
import androidx.savedstate.SavedStateRegistry
import androidx.savedstate.SavedStateRegistryOwner
import app.ads.UserAgentFetcher
import app.context.ClassContext
import app.context.ClassReference
import app.context.DeclarationContext
import app.core.ContextHolder
import app.data.DataSource
import app.di.ServiceFactory
import app.firebase.TracedComponentRegistrar
import app.property.PropertyGetter
import app.settings.SettingsStore
import app.startup.AppStartup
import app.util.CollectionUtils
import com.google.firebase.components.Component
import com.google.firebase.components.ComponentRegistrar
import com.yandex.metrica.impl.device.SubscriptionData
import com.yandex.metrica.impl.device.SubscriptionInfoProvider
import descriptors.TypeAliasDescriptor
import descriptors.TypeParameterDescriptor
import div.extension.DivExtensionController
import div.extension.DivExtensionHandler
import i8.Div2View
import kc.Name
import lb.DeclarationDescriptor
import lb.CallableMemberDescriptor
import lb.ClassDescriptor
import lb.PropertyDescriptor
import lb.FunctionDescriptor
import net.garnovan.android.sshserver.fragments.MatchWidthLayoutManager
import net.garnovan.android.sshserver.fragments.WrapContentLayoutManager
import net.garnovan.android.support.ui.permissionsetup.PermissionSetupLayoutManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSubscriptionManager
import org.robolectric.shadows.ShadowWebSettings
import savedstate.SavedStateController
import savedstate.setSavedStateOwner
import scopes.Scope
import storage.Repository
import t9.ExpressionResolver
import typemodel.SimpleTypeMarker
import typemodel.TypeConstructorMarker
import typemodel.TypeMarker
import typemodel.TypeParameterMarker
import x9.DivBase

/**
 * The library pieces, each through its public calls as a caller makes them, with the callers'
 * side written here.
 */
@RunWith(RobolectricTestRunner::class)
class LibraryPiecesTest {

    /** A type of a small type system: a type parameter has a bound, an inline class a value type. */
    private data class Type(val name: String, val nullable: Boolean = false, val primitive: Boolean = false,
                            val value: () -> Type? = { null }, val bound: Type? = null) :
        SimpleTypeMarker, TypeParameterMarker {
        // Appends ? for a nullable type, so a failed comparison prints UInt? rather than UInt and
        // shows which side lost or gained nullability.
        override fun toString() = name + if (nullable) "?" else ""
    }

    /**
     * As a data class, two constructors are equal when their types are; typeConstructor clears
     * nullable first, so T and T? give equal constructors.
     */
    private data class Constructor(val type: Type) : TypeConstructorMarker

    /**
     * Reads each answer off Type: a constructor counts as a type parameter when its type has a
     * bound, and as an inline class when value() yields a type. Every cast assumes only these
     * fakes are passed in.
     */
    private object Types : TypeSystemContext {
        override fun typeConstructor(type: TypeMarker) = Constructor((type as Type).copy(nullable = false))
        /**
         * Returns the type itself as the parameter, or null when it has no bound.
         */
        override fun typeParameterClassifier(constructor: TypeConstructorMarker) = (constructor as Constructor).type.takeIf { it.bound != null }
        /**
         * Holds only for a Type built with a bound; one without throws NullPointerException at the
         * !!.
         */
        override fun representativeUpperBound(parameter: TypeParameterMarker) = (parameter as Type).bound!!
        /**
         * Invokes the lambda, so a type whose lambda returns the type itself, like Loop below,
         * still counts as inline.
         */
        override fun isInlineClass(constructor: TypeConstructorMarker) = (constructor as Constructor).type.value() != null
        override fun isPrimitiveType(type: SimpleTypeMarker) = (type as Type).primitive
        override fun isNullableType(type: TypeMarker) = (type as Type).nullable
        override fun isMarkedNullable(type: TypeMarker) = (type as Type).nullable
        override fun makeNullable(type: TypeMarker) = (type as Type).copy(nullable = true)
        override fun underlyingType(type: TypeMarker) = (type as Type).value()
    }

    @Test
    fun inlineClassesUnwrapWithTheirNullability() {
        val int = Type("Int", primitive = true)
        val string = Type("String")
        // The underlying type sits behind a lambda so that a type can name itself, as Loop does
        // below.
        val uint = Type("UInt", value = { int })
        val name = Type("Name", value = { string })
        // lateinit lets Loop's lambda capture the variable before it is assigned; the lambda reads
        // it only when invoked, by which time it is set.
        lateinit var loop: Type
        loop = Type("Loop", value = { loop })
        // A primitive that is not inline comes back as itself.
        assertEquals(int, Types.findUnderlyingType(int))
        // UInt unwraps one level to Int.
        assertEquals(int, Types.findUnderlyingType(uint))
        // Both copies share uint's lambda, and data-class equality compares lambdas by reference,
        // so they are equal. A nullable inline class over a primitive is expected to stay as it is
        // rather than become Int?.
        assertEquals(uint.copy(nullable = true), Types.findUnderlyingType(uint.copy(nullable = true)))
        // Over a non-primitive the unwrap goes ahead and carries the ?: Name? gives String?.
        assertEquals(string.copy(nullable = true), Types.findUnderlyingType(name.copy(nullable = true)))
        // A nullable T bounded by Name goes to its bound, Name, then on to String, keeping the ?.
        assertEquals(string.copy(nullable = true), Types.findUnderlyingType(Type("T", nullable = true, bound = name)))
        // Loop unwraps to itself, and the lookup is expected to give null rather than recurse
        // forever.
        assertNull(Types.findUnderlyingType(loop))
    }

    private class Parameter : TypeParameterDescriptor {
        /**
         * Each Parameter is its own original, so two Parameter objects never stand for the same
         * parameter.
         */
        override val original get() = this
    }

    private class Argument(val name: String) : TypeArgument

    private class Alias(vararg parameters: TypeParameterDescriptor) : TypeAliasDescriptor {
        /**
         * The alias is the constructor's declaration, and its parameters keep their order, which
         * pairs them by position with the arguments passed to an expansion.
         */
        override val typeConstructor = constructorOf(this, *parameters)
    }

    @Test
    fun aliasExpansionSubstitutesItsParametersAndKnowsItsChain() {
        val first = Parameter()
        val second = Parameter()
        val outer = Alias(first, second)
        val inner = Alias()
        val a = Argument("a")
        val b = Argument("b")
        // No parent expansion; a goes with first and b with second, by position.
        val expansion = TypeAliasExpander.create(null, outer, listOf(a, b))
        assertSame(a, expansion.substituteConstructor(constructorOf(first)))
        assertSame(b, expansion.substituteConstructor(constructorOf(second)))
        // A parameter that outer does not declare, or a declaration that is not a parameter at
        // all, gives null.
        assertNull(expansion.substituteConstructor(constructorOf(Parameter())))
        assertNull(expansion.substituteConstructor(constructorOf("not a parameter")))
        // nested has expansion as its parent, so it knows both aliases, while the parent does not
        // know the child.
        val nested = TypeAliasExpander.create(expansion, inner, emptyList())
        assertTrue(nested.containsDescriptor(outer))
        assertTrue(nested.containsDescriptor(inner))
        assertFalse(expansion.containsDescriptor(inner))
    }

    private class NamedType(val name: String) : SimpleType {
        override fun toString() = name
    }

    private class NamedClass(val name: String) : ClassDescriptor {
        override fun defaultType() = NamedType(name)
        override fun toString() = name
    }

    @Test
    fun receiverContextsPrintAndCompareByTheirDeclaration() {
        val point = NamedClass("Point")
        // Prints as the type, then Ctx with the declaration in braces.
        val context = ClassContext(point, NamedType("Point<Int>"), null, null)
        assertEquals("Point<Int>: Ctx { Point }", context.toString())
        assertNull(context.context)
        val name = object : Name {}
        val declaration = object : DeclarationDescriptor {
            override fun toString() = "fun Point.norm()"
        }
        val declarationContext = DeclarationContext(declaration, NamedType("Point"), name, context)
        // Unlike ClassContext, this form prints no receiver type and its tag reads Cxt.
        assertEquals("Cxt { fun Point.norm() }", declarationContext.toString())
        // context returns the Name passed third, not the enclosing ClassContext passed last.
        assertSame(name, declarationContext.context)
        val reference = ClassReference(point, null)
        // Equality and hashCode depend on the class descriptor alone: a reference whose second
        // argument is another reference still equals one with null.
        assertEquals(reference, ClassReference(point, reference))
        assertEquals(reference.hashCode(), ClassReference(point, null).hashCode())
        // NamedClass keeps identity equality, so a different descriptor instance gives an unequal
        // reference.
        assertFalse(reference == ClassReference(NamedClass("Line"), null))
        assertEquals("Class{Point}", reference.toString())
        assertSame(point, reference.getClassDescriptor())
    }

    private class Function : FunctionDescriptor {
        override fun modality() = "FINAL"
        override fun visibility() = "public"
        override fun source() = "source"
    }

    @Test
    fun aGetterDescribesTheOverriddenProperty() {
        val property = object : PropertyDescriptor {
            override val name = "size"
        }
        val owner = NamedClass("List")
        // The third argument is the setter. With none, the getter describes a val named after the
        // property, declared rather than inherited, with no annotations.
        val readOnly = PropertyGetter(owner, Function(), null, property)
        assertFalse(readOnly.isVar)
        assertEquals("size", readOnly.name)
        assertEquals(CallableMemberDescriptor.Kind.DECLARATION, readOnly.kind)
        assertTrue(readOnly.annotations.isEmpty)
        assertTrue(PropertyGetter(owner, Function(), Function(), property).isVar)
    }

    @Test
    fun scopesAreFilteredAndCollectionsJoined() {
        val local = Scope("local")
        val global = Scope("global")
        // Drops null, Scope.Unspecified and repeats, keeping first-seen order: local, null,
        // Unspecified, global, local gives local, global.
        assertEquals(listOf(local, global), CollectionUtils.filterScopes(listOf(local, null, Scope.Unspecified, global, local)).toList())
        val set = linkedSetOf("a")
        // A mutable set given first takes the new items in place and is itself returned.
        assertSame(set, CollectionUtils.union(set, listOf("b")))
        assertEquals(listOf("a", "b"), set.toList())
        val list = listOf("a")
        // With nothing to add, the first collection comes back unchanged, as the same instance.
        assertSame(list, CollectionUtils.union(list, emptyList()))
        // A null first argument gives the second one's items.
        assertEquals(listOf("b"), CollectionUtils.union(null, listOf("b"))?.toList())
        // Here a new collection comes back, holding a and c, with the repeated a kept once.
        val joined = CollectionUtils.union(list, listOf("a", "c"))
        assertNotSame(list, joined)
        assertEquals(listOf("a", "c"), joined?.toList())
    }

    /**
     * Logs each call with its accepts value into the shared list, so the test can read both which
     * handlers ran and in what order.
     */
    private class Handler(val accepts: Boolean, val calls: MutableList<String>) : DivExtensionHandler {
        override fun matches(div: DivBase) = accepts
        override fun preprocess(div: DivBase, expressionResolver: ExpressionResolver) { calls += "preprocess $accepts" }
        override fun beforeBindView(divView: Div2View, view: View, div: DivBase) { calls += "before $accepts" }
        override fun bindView(divView: Div2View, view: View, div: DivBase) { calls += "bind $accepts" }
        override fun unbindView(divView: Div2View, view: View, div: DivBase) { calls += "unbind $accepts" }
    }

    @Test
    fun extensionsReachOnlyTheHandlersThatMatch() {
        val calls = mutableListOf<String>()
        val controller = DivExtensionController(listOf(Handler(true, calls), Handler(false, calls)))
        val withExtensions = object : DivBase {
            override fun extensions() = listOf<Any>("ext")
        }
        val without = object : DivBase {
            override fun extensions(): List<Any>? = null
        }
        val divView = object : Div2View {}
        val view = View(RuntimeEnvironment.getApplication())
        controller.preprocess(withExtensions, object : ExpressionResolver {})
        controller.beforeBindView(divView, view, withExtensions)
        controller.bindView(divView, view, withExtensions)
        controller.unbindView(divView, view, withExtensions)
        // A div with null extensions reaches no handler, not even the one that accepts.
        controller.bindView(divView, view, without)
        // Only the accepting handler's four calls appear, in call order; the rejecting handler and
        // the extension-less bind add nothing.
        assertEquals(listOf("preprocess true", "before true", "bind true", "unbind true"), calls)
    }

    private class Owner : SavedStateRegistryOwner {
        /**
         * createUnsafe skips the main-thread check, so the test thread can set states. The
         * registry is initialised before controller, so a getLifecycle call made while the
         * controller is created with this finds it rather than null.
         */
        val registry = LifecycleRegistry.createUnsafe(this)
        val controller = SavedStateController.create(this)
        override fun getLifecycle(): Lifecycle = registry
        override val savedStateRegistry: SavedStateRegistry get() = controller.savedStateRegistry
    }

    @Test
    fun savedStateIsSavedAndRestoredOnlyEarlyInTheOwnersLife() {
        val first = Owner()
        // Attached while still INITIALIZED; the provider then registered under k is asked for its
        // bundle when first saves.
        first.controller.performAttach()
        first.savedStateRegistry.registerSavedStateProvider("k") { Bundle().apply { putString("v", "kept") } }
        val out = Bundle()
        first.controller.performSave(out)

        val second = Owner()
        // Restored while still INITIALIZED and read back once CREATED, the entry under k gives the
        // string first saved.
        second.controller.performRestore(out)
        second.registry.currentState = Lifecycle.State.CREATED
        assertEquals("kept", second.savedStateRegistry.consumeRestoredStateForKey("k")?.getString("v"))

        val started = Owner()
        // Past INITIALIZED with no attach, both attach and restore are expected to throw
        // IllegalStateException.
        started.registry.currentState = Lifecycle.State.STARTED
        try {
            started.controller.performAttach()
            fail("attached after initialization")
        } catch (expected: IllegalStateException) {
        }
        try {
            started.controller.performRestore(out)
            fail("restored after start")
        } catch (expected: IllegalStateException) {
        }
        val view = View(RuntimeEnvironment.getApplication())
        // The owner is stored as a view tag under saved_state_owner, where getTag finds it.
        view.setSavedStateOwner(first)
        assertSame(first, view.getTag(savedstate.R.id.saved_state_owner))
    }

    @Test
    fun onlyNamedComponentsAreTraced() {
        val named = Component.builder(String::class.java).name("named").factory { "value" }.build()
        val unnamed = Component.builder(Number::class.java).factory { 1 }.build()
        // The registrar's components come back in their order.
        val processed = TracedComponentRegistrar().processRegistrar(ComponentRegistrar { listOf(named, unnamed) })
        // The named component is replaced by a copy with a new factory, which still yields the
        // original value.
        assertNotSame(named, processed[0])
        assertNotSame(named.factory, processed[0].factory)
        // The factories here ignore their container, so null is enough.
        assertEquals("value", processed[0].factory.create(null))
        // The unnamed component passes through as the same instance.
        assertSame(unnamed, processed[1])
    }

    @Test
    fun startupRunsOnceAndKeepsTheFirstContext() {
        // Startup has already run before the test body calls anything.
        assertTrue(AppStartup.isInitialized())
        val context = ContextHolder.getInstance().context
        // A second init with a different Context changes nothing: the holder keeps the first.
        AppStartup.init(RuntimeEnvironment.getApplication().createDeviceProtectedStorageContext())
        assertSame(context, ContextHolder.getInstance().context)
    }

    @Test
    fun theFactoryBuildsAFreshServiceFromItsProviders() {
        val sources = mutableListOf<DataSource>()
        val settings = object : SettingsStore {}
        // The first provider builds and logs a new source on each call; the second always gives
        // the same settings.
        val factory = ServiceFactory.create({ object : DataSource {}.also { sources += it } }, { settings })
        val first = factory.get()
        val second = factory.get()
        // Each get() builds a new service and calls the source provider again, so the sources log
        // matches the services' sources in order.
        assertNotSame(first, second)
        assertEquals(sources, listOf(first.dataSource, second.dataSource))
        assertSame(settings, first.settingsStore)
        // newInstance takes the parts directly, with no providers.
        assertSame(settings, ServiceFactory.newInstance(sources[0], settings).settingsStore)
    }

    @Test
    fun activeSubscriptionsAreMapped() {
        val context = RuntimeEnvironment.getApplication()
        val manager = context.getSystemService(SubscriptionManager::class.java)
        // One active subscription set through the shadow, which getActiveSubscriptions reads back.
        shadowOf(manager).setActiveSubscriptionInfos(
            ShadowSubscriptionManager.SubscriptionInfoBuilder.newBuilder().setId(1).setMcc("250").setMnc("01")
                .setDataRoaming(SubscriptionManager.DATA_ROAMING_ENABLE).setCarrierName("MTS").buildSubscriptionInfo())
        // The MCC string becomes the number 250, and DATA_ROAMING_ENABLE becomes true.
        assertEquals(listOf(SubscriptionData(250, 1, true, "MTS")), SubscriptionInfoProvider.getActiveSubscriptions(context))
    }

    @Test
    fun theUserAgentIsFetchedAndSaved() {
        val context = RuntimeEnvironment.getApplication()
        // Sets what WebSettings.getDefaultUserAgent returns under Robolectric.
        ShadowWebSettings.setDefaultUserAgent("agent/1.0")
        var fetched: String? = null
        // The callback runs before fetchUserAgent returns here, since fetched is checked right
        // after.
        UserAgentFetcher(context, Repository(context)).fetchUserAgent { fetched = it }
        assertEquals("agent/1.0", fetched)
        // The agent is also written to the ad_repository preferences under userAgent.userAgent.
        assertEquals("agent/1.0", context.getSharedPreferences("ad_repository", Context.MODE_PRIVATE).getString("userAgent.userAgent", null))
    }

    @Test
    fun layoutManagersGiveTheirDefaultRowSize() {
        // Each manager's default row params fix the width: match parent, wrap content, then match
        // parent.
        assertEquals(RecyclerView.LayoutParams.MATCH_PARENT, MatchWidthLayoutManager().generateDefaultLayoutParams().width)
        assertEquals(RecyclerView.LayoutParams.WRAP_CONTENT, WrapContentLayoutManager().generateDefaultLayoutParams().width)
        assertEquals(RecyclerView.LayoutParams.MATCH_PARENT,
            PermissionSetupLayoutManager(RuntimeEnvironment.getApplication()).generateDefaultLayoutParams().width)
    }

    private companion object {
        /**
         * Takes any declaration, so an alias, a parameter or a plain string can sit behind a
         * constructor. Each call builds a new object, so the expansion lookups above succeed
         * through the declaration, not the constructor's identity.
         */
        fun constructorOf(declaration: Any, vararg parameters: TypeParameterDescriptor) = object : TypeConstructor {
            override fun declarationDescriptor() = declaration
            override val parameters = parameters.toList()
        }
    }
}
