/*
 * Wraps ad objects from external ad SDKs, held only as untyped Any, in one sealed type and turns
 * each into NativeAdData by reflection. parseAd dispatches on the subclass. The GMA and GMACustom
 * branches first check the object against an SDK class resolved by name, then read its getters
 * into a FreeformData map. Meta and MetaBanner both go through unwrapAdFields, which reads a fixed
 * set of getters into NativeAdData.Structured. Every reflective step yields a Result, the first
 * Failure on a branch ends that branch, and parseAd then wraps any failure with the branch's
 * source key.
 */
package com.lorvemex.android.sdk

import android.net.Uri

/**
 * Sealed, so the when expression in parseAd covers every subclass with no else branch; adding a
 * subclass means adding a branch there, or the code no longer compiles.
 */
@LorvemexAPI
public sealed class NativeAd {
    /**
     * Holds an object expected to be an instance of the SDK's NativeAd class. The constructor
     * accepts any object, and the class check happens only in parseAd, which returns a Failure on
     * a mismatch.
     */
    @LorvemexAPI
    public class GMA @LorvemexAPI constructor(
        @LorvemexAPI
        nativeAdObject: Any,
    ) : NativeAd() {
        @JvmField
        internal val adObject: Any = nativeAdObject
    }

    /**
     * Holds an object expected to implement the SDK's NativeCustomFormatAd class; as with GMA,
     * nothing is checked until parseAd runs.
     */
    @LorvemexAPI
    public class GMACustom @LorvemexAPI constructor(
        @LorvemexAPI
        customNativeAdObject: Any,
    ) : NativeAd() {
        @JvmField
        internal val adObject: Any = customNativeAdObject
    }

    /**
     * Holds an object that unwrapAdFields reads through its type's data getter. No class check is
     * made, so a wrong object shows up only as a getter Failure.
     */
    @LorvemexAPI
    public class Meta @LorvemexAPI constructor(
        @LorvemexAPI
        nativeAdObject: Any,
    ) : NativeAd() {
        @JvmField
        internal val adObject: Any = nativeAdObject
    }

    /**
     * Parsed exactly like Meta, except that its failures carry the source key metaBanner instead
     * of meta.
     */
    @LorvemexAPI
    public class MetaBanner @LorvemexAPI constructor(
        @LorvemexAPI
        nativeAdObject: Any,
    ) : NativeAd() {
        @JvmField
        internal val adObject: Any = nativeAdObject
    }

    internal companion object {
        /**
         * Each object {} is a distinct anonymous instance that does not override equals, so each
         * key equals only itself, by identity, and the two keys never equal each other.
         */
        @JvmField
        internal val gmaKey: Any = object {}

        @JvmField
        internal val gmaCustomKey: Any = object {}

        /**
         * Returns the parsed data or a Failure. The when produces a pair of source key and inner
         * result so that the final step can tag any failure with the branch it came from: a GMA
         * failure, for example, becomes NativeAdFormNativeAdData created with key gma, wrapping
         * the inner error.
         */
        internal fun parseAd(ad: NativeAd): Result<NativeAdData, Error> {
            val (sourceKey, dataResult) = when (ad) {
                is GMA -> {
                    // Used both in the per-field errors below and in the outer wrapper that
                    // parseAd adds at the end.
                    val sourceKey = "gma"
                    val adObject = ad.adObject
                    // The SDK class is resolved through the class loader of the ad object itself.
                    val loader = try {
                        adObject.javaClass.classLoader
                    } catch (e: Throwable) {
                        null
                    }
                    // A class with no canonical name, such as an anonymous or local class, is
                    // labelled None in the wrapped type.
                    val adClass = adObject.javaClass
                    val externAdObject = Runtime.Instance(
                        Runtime.Type(adClass.canonicalName ?: "None", adClass),
                        adObject,
                    )
                    // The object passes only if its class is the resolved NativeAd class or a
                    // subclass or implementer of it. A Failure to resolve the class itself is
                    // passed through unchanged.
                    val nativeAdResult: Result<Runtime.Instance, Error> =
                        when (val typeResult = Runtime.Type.forName("com.google.android.gms.ads.nativead.NativeAd", loader)) {
                            is Result.Success -> {
                                val nativeAdType = typeResult.value
                                if (nativeAdType.jvmClass.isAssignableFrom(externAdObject.type.jvmClass)) {
                                    Result.Success(externAdObject)
                                } else {
                                    Result.Failure(
                                        Error.RuntimeInstanceAssertIsKindOfClass.create(
                                            externAdObject.describe(),
                                            nativeAdType.describe(),
                                        ),
                                    )
                                }
                            }
                            is Result.Failure -> Result.Failure(typeResult.error)
                        }
                    // The data label lets each step leave early with return@data, so the first
                    // failure ends the build and later getters are not called.
                    val freeformData: Result<NativeAdData, Error> = run data@{
                        val nativeAd = when (nativeAdResult) {
                            is Result.Success -> nativeAdResult.value
                            is Result.Failure -> return@data Result.Failure(nativeAdResult.error)
                        }
                        // Looks up getBody on the object's own class and invokes it with a String
                        // cast through Casts::safeCast; a missing getter and a Failure from invoke
                        // both end up in bodyResult.
                        val bodyResult = when (val getterResult = nativeAd.type.getter("getBody")) {
                            is Result.Success -> getterResult.value.method
                                .invoke(nativeAd, arrayOf(), String::class.java, Casts::safeCast)
                            is Result.Failure -> Result.Failure(getterResult.error)
                        }
                        // Field errors are wrapped with the source key and the ad's description. A
                        // null body counts as Success and only means that the field is left out of
                        // the map.
                        val body = when (bodyResult) {
                            is Result.Success -> bodyResult.value
                            is Result.Failure -> return@data Result.Failure(
                                Error.NativeAdFormNativeAdDataItemOfUnexpectedType2.create(
                                    sourceKey,
                                    nativeAd.describe(),
                                    bodyResult.error,
                                ),
                            )
                        }
                        // Same pattern as getBody. The order body, headline, call to action,
                        // advertiser decides which error is reported when several getters fail.
                        val headlineResult = when (val getterResult = nativeAd.type.getter("getHeadline")) {
                            is Result.Success -> getterResult.value.method
                                .invoke(nativeAd, arrayOf(), String::class.java, Casts::safeCast)
                            is Result.Failure -> Result.Failure(getterResult.error)
                        }
                        val headline = when (headlineResult) {
                            is Result.Success -> headlineResult.value
                            is Result.Failure -> return@data Result.Failure(
                                Error.NativeAdFormNativeAdDataItemOfUnexpectedType2.create(
                                    sourceKey,
                                    nativeAd.describe(),
                                    headlineResult.error,
                                ),
                            )
                        }
                        val callToActionResult = when (val getterResult = nativeAd.type.getter("getCallToAction")) {
                            is Result.Success -> getterResult.value.method
                                .invoke(nativeAd, arrayOf(), String::class.java, Casts::safeCast)
                            is Result.Failure -> Result.Failure(getterResult.error)
                        }
                        val callToAction = when (callToActionResult) {
                            is Result.Success -> callToActionResult.value
                            is Result.Failure -> return@data Result.Failure(
                                Error.NativeAdFormNativeAdDataItemOfUnexpectedType2.create(
                                    sourceKey,
                                    nativeAd.describe(),
                                    callToActionResult.error,
                                ),
                            )
                        }
                        // Advertiser is the last string field. Unlike these four, image errors
                        // below are returned unwrapped, with no source key or ad description.
                        val advertiserResult = when (val getterResult = nativeAd.type.getter("getAdvertiser")) {
                            is Result.Success -> getterResult.value.method
                                .invoke(nativeAd, arrayOf(), String::class.java, Casts::safeCast)
                            is Result.Failure -> Result.Failure(getterResult.error)
                        }
                        val advertiser = when (advertiserResult) {
                            is Result.Success -> advertiserResult.value
                            is Result.Failure -> return@data Result.Failure(
                                Error.NativeAdFormNativeAdDataItemOfUnexpectedType2.create(
                                    sourceKey,
                                    nativeAd.describe(),
                                    advertiserResult.error,
                                ),
                            )
                        }
                        // The result is cast only to List, so its elements arrive untyped, and
                        // each one is wrapped with its own runtime class.
                        val imagesResult = when (val getterResult = nativeAd.type.getter("getImages")) {
                            is Result.Success -> getterResult.value.method
                                .invoke(nativeAd, arrayOf(), List::class.java, Casts::safeCast)
                            is Result.Failure -> Result.Failure(getterResult.error)
                        }
                        val images: Array<String> = when (imagesResult) {
                            is Result.Success -> {
                                val imageObjects = imagesResult.value
                                // A null list is treated like an empty one and adds no images
                                // entry.
                                if (imageObjects == null) {
                                    emptyArray()
                                } else {
                                    // Null elements are dropped before wrapping. For example, the
                                    // list [img1, null, img2] leads to two getUri lookups.
                                    val uriResults = imageObjects.filterNotNull()
                                        .map { imageObject ->
                                            val imageClass = imageObject.javaClass
                                            Result.Success(
                                                Runtime.Instance(
                                                    Runtime.Type(imageClass.canonicalName ?: "None", imageClass),
                                                    imageObject,
                                                ),
                                            )
                                        }
                                        .filterIsInstance<Result.Success<*>>()
                                        .map { imageResult ->
                                            val image = imageResult.value as Runtime.Instance
                                            // getUri is looked up on each image's own class, so
                                            // images of different classes each resolve their own
                                            // getter.
                                            when (val getterResult = image.type.getter("getUri")) {
                                                is Result.Success -> getterResult.value.method
                                                    .invoke(image, arrayOf(), Uri::class.java, Casts::safeCast)
                                                is Result.Failure -> Result.Failure(getterResult.error)
                                            }
                                        }
                                    val urls = ArrayList<String>()
                                    var uriError: Error? = null
                                    // The first image whose URI cannot be read fails the whole list.
                                    for (uriResult in uriResults) {
                                        // A null Uri is skipped, and otherwise Uri.toString()
                                        // gives the stored string. For example, URIs a, null, b
                                        // give [a, b], while a Failure on the second image returns
                                        // that error and discards a.
                                        when (uriResult) {
                                            is Result.Success -> uriResult.value?.let { urls.add(it.toString()) }
                                            is Result.Failure -> {
                                                uriError = uriResult.error
                                                break
                                            }
                                        }
                                    }
                                    val error = uriError
                                    if (error != null) {
                                        return@data Result.Failure(error)
                                    }
                                    urls.toTypedArray()
                                }
                            }
                            is Result.Failure -> return@data Result.Failure(imagesResult.error)
                        }
                        // LinkedHashMap keeps insertion order, so entries follow the order body,
                        // headline, call_to_action, advertiser, images. For example, body "Save
                        // now", a null headline, call to action "Install", a null advertiser and
                        // no images give exactly two entries: body, then call_to_action.
                        val fields = LinkedHashMap<String, NativeAdData.FreeformData.Value>()
                        if (body != null) {
                            fields["body"] = NativeAdData.FreeformData.Value.StringValue(body)
                        }
                        if (headline != null) {
                            fields["headline"] = NativeAdData.FreeformData.Value.StringValue(headline)
                        }
                        if (callToAction != null) {
                            fields["call_to_action"] = NativeAdData.FreeformData.Value.StringValue(callToAction)
                        }
                        if (advertiser != null) {
                            fields["advertiser"] = NativeAdData.FreeformData.Value.StringValue(advertiser)
                        }
                        // An empty array adds no key, so the images entry is either absent or
                        // non-empty.
                        if (images.isNotEmpty()) {
                            fields["images"] = NativeAdData.FreeformData.Value.ArrayValue(images)
                        }
                        Result.Success(NativeAdData.FreeformData(fields))
                    }
                    sourceKey to freeformData
                }
                is GMACustom -> {
                    // Tags the per-asset-list error below and the outer wrapper added by parseAd.
                    val sourceKey = "gmaCustom"
                    val adObject = ad.adObject
                    // The SDK class is resolved through the class loader of the ad object itself.
                    val loader = try {
                        adObject.javaClass.classLoader
                    } catch (e: Throwable) {
                        null
                    }
                    val adClass = adObject.javaClass
                    val externAdObject = Runtime.Instance(
                        Runtime.Type(adClass.canonicalName ?: "None", adClass),
                        adObject,
                    )
                    // Same class check as in the GMA branch, made against the custom format class
                    // and resolved with this object's loader.
                    val customAdResult: Result<Runtime.Instance, Error> =
                        when (val typeResult = Runtime.Type.forName("com.google.android.gms.ads.nativead.NativeCustomFormatAd", loader)) {
                            is Result.Success -> {
                                val customAdType = typeResult.value
                                if (customAdType.jvmClass.isAssignableFrom(externAdObject.type.jvmClass)) {
                                    Result.Success(externAdObject)
                                } else {
                                    Result.Failure(
                                        Error.RuntimeInstanceAssertIsKindOfClass.create(
                                            externAdObject.describe(),
                                            customAdType.describe(),
                                        ),
                                    )
                                }
                            }
                            is Result.Failure -> Result.Failure(typeResult.error)
                        }
                    val freeformData: Result<NativeAdData, Error> = run data@{
                        val customAd = when (customAdResult) {
                            is Result.Success -> customAdResult.value
                            is Result.Failure -> return@data Result.Failure(customAdResult.error)
                        }
                        // The asset names drive the loop below. A failed call is wrapped with the
                        // source key and the ad description, while the getText and getImage
                        // lookups that follow return their errors unwrapped.
                        val assetNamesResult = when (val getterResult = customAd.type.getter("getAvailableAssetNames")) {
                            is Result.Success -> getterResult.value.method
                                .invoke(customAd, arrayOf(), List::class.java, Casts::safeCast)
                            is Result.Failure -> Result.Failure(getterResult.error)
                        }
                        val assetNames = when (assetNamesResult) {
                            is Result.Success -> assetNamesResult.value as List<*>
                            is Result.Failure -> return@data Result.Failure(
                                Error.NativeAdFormNativeAdDataItemOfUnexpectedType2.create(
                                    sourceKey,
                                    customAd.describe(),
                                    assetNamesResult.error,
                                ),
                            )
                        }
                        val customAdType = customAd.type
                        // Both methods take one String parameter and are looked up once, before
                        // the loop, so a missing method fails the whole ad even when it has no
                        // assets.
                        val getText = when (val methodResult = customAdType.method("getText", arrayOf<Class<*>>(String::class.java))) {
                            is Result.Success -> methodResult.value
                            is Result.Failure -> return@data Result.Failure(methodResult.error)
                        }
                        val getImage = when (val methodResult = customAdType.method("getImage", arrayOf<Class<*>>(String::class.java))) {
                            is Result.Success -> methodResult.value
                            is Result.Failure -> return@data Result.Failure(methodResult.error)
                        }
                        val fields = LinkedHashMap<String, NativeAdData.FreeformData.Value>()
                        // Assets that cannot be read are skipped; an image asset overrides a text asset of the same name.
                        for (assetName in assetNames.filterIsInstance<String>()) {
                            // Names that are not Strings were dropped by filterIsInstance. Text is
                            // cast as CharSequence and stored through toString; a Failure or a
                            // null value leaves the name with no text entry.
                            val textResult = getText.invoke(customAd, arrayOf<Any?>(assetName), CharSequence::class.java, Casts::safeCast)
                            if (textResult is Result.Success) {
                                textResult.value?.let {
                                    fields[assetName] = NativeAdData.FreeformData.Value.StringValue(it.toString())
                                }
                            }
                            // getImage is tried for every name, even one that already has text,
                            // and its result is accepted as any object.
                            val imageResult = getImage.invoke(customAd, arrayOf<Any?>(assetName), Any::class.java, Casts::safeCast)
                            if (imageResult is Result.Success) {
                                val imageObject = imageResult.value
                                if (imageObject != null) {
                                    val imageClass = imageObject.javaClass
                                    val image = Runtime.Instance(
                                        Runtime.Type(imageClass.canonicalName ?: "None", imageClass),
                                        imageObject,
                                    )
                                    // Only the image's Uri is stored, as a string under the asset
                                    // name, replacing any text stored just above. For example, an
                                    // asset with text "Hello" and an image whose Uri is non-null
                                    // ends up as the Uri string; if getUri fails or returns null,
                                    // "Hello" stays.
                                    val uriResult = when (val getterResult = image.type.getter("getUri")) {
                                        is Result.Success -> getterResult.value.method
                                            .invoke(image, arrayOf(), Uri::class.java, Casts::safeCast)
                                        is Result.Failure -> Result.Failure(getterResult.error)
                                    }
                                    if (uriResult is Result.Success) {
                                        uriResult.value?.let {
                                            fields[assetName] = NativeAdData.FreeformData.Value.StringValue(it.toString())
                                        }
                                    }
                                }
                            }
                        }
                        // Once the two method lookups succeed, no step in the loop returns a
                        // Failure, so an ad with no readable assets gives an empty map.
                        Result.Success(NativeAdData.FreeformData(fields))
                    }
                    sourceKey to freeformData
                }
                is Meta -> unwrapAdFields("meta", ad.adObject)
                is MetaBanner -> unwrapAdFields("metaBanner", ad.adObject)
            }
            // Success passes the data through. A Failure from any branch is wrapped once more with
            // the source key, so GMA field errors end up wrapped twice.
            return when (dataResult) {
                is Result.Success -> Result.Success(dataResult.value)
                is Result.Failure -> Result.Failure(
                    Error.NativeAdFormNativeAdData.create(sourceKey, dataResult.error),
                )
            }
        }

        /**
         * Reads the object in two steps: the data getter of the outer object's type gives an inner
         * data object, and the named getters then run on that inner object. Returns the source key
         * together with the result so that parseAd can tag any error.
         */
        internal fun unwrapAdFields(sourceKey: String, adObject: Any): Pair<String, Result<NativeAdData, Error>> {
            val externAdObject = Runtime.Instance.of(adObject).value
            // dataGetter chooses the getter on the outer type. Its result is taken as any object
            // and wrapped again with Runtime.Instance.of, whose Result leads to the early return
            // below.
            val adDataResult = when (val getterResult = externAdObject.type.dataGetter()) {
                is Result.Success -> getterResult.value.method
                    .invoke(externAdObject, arrayOf(), Any::class.java, Casts::safeCast)
                is Result.Failure -> Result.Failure(getterResult.error)
            }
            val adDataInstanceResult = when (adDataResult) {
                is Result.Success -> Runtime.Instance.of(adDataResult.value)
                is Result.Failure -> Result.Failure(adDataResult.error)
            }
            val metaData: Result<NativeAdData, Error> = run data@{
                val adData = when (adDataInstanceResult) {
                    is Result.Success -> adDataInstanceResult.value
                    is Result.Failure -> return@data Result.Failure(adDataInstanceResult.error)
                }
                // All fields are read first; the first failure in field order is reported.
                val advertiserNameResult = when (val getterResult = adData.type.getter("getAdvertiserName")) {
                    is Result.Success -> getterResult.value.method
                        .invoke(adData, arrayOf(), String::class.java, Casts::safeCast)
                    is Result.Failure -> Result.Failure(getterResult.error)
                }
                val headlineResult = when (val getterResult = adData.type.getter("getAdHeadline")) {
                    is Result.Success -> getterResult.value.method
                        .invoke(adData, arrayOf(), String::class.java, Casts::safeCast)
                    is Result.Failure -> Result.Failure(getterResult.error)
                }
                val callToActionResult = when (val getterResult = adData.type.getter("getAdCallToAction")) {
                    is Result.Success -> getterResult.value.method
                        .invoke(adData, arrayOf(), String::class.java, Casts::safeCast)
                    is Result.Failure -> Result.Failure(getterResult.error)
                }
                val bodyResult = when (val getterResult = adData.type.getter("getAdUntrimmedBodyText")) {
                    is Result.Success -> getterResult.value.method
                        .invoke(adData, arrayOf(), String::class.java, Casts::safeCast)
                    is Result.Failure -> Result.Failure(getterResult.error)
                }
                // The cover image is itself an object, and its URL comes from a second getter,
                // getUrl, looked up on that object's own type.
                val coverImageResult = when (val getterResult = adData.type.getter("getAdCoverImage")) {
                    is Result.Success -> getterResult.value.method
                        .invoke(adData, arrayOf(), Any::class.java, Casts::safeCast)
                    is Result.Failure -> Result.Failure(getterResult.error)
                }
                val coverImageUrlResult = when (coverImageResult) {
                    is Result.Success -> {
                        val coverImageObject = coverImageResult.value
                        // A null cover image is a Success with a null URL, so it only means that
                        // no cover URL is added.
                        if (coverImageObject == null) {
                            Result.Success(null)
                        } else {
                            val coverImage = Runtime.Instance.of(coverImageObject).value
                            when (val getterResult = coverImage.type.getter("getUrl")) {
                                is Result.Success -> getterResult.value.method
                                    .invoke(coverImage, arrayOf(), String::class.java, Casts::safeCast)
                                is Result.Failure -> Result.Failure(getterResult.error)
                            }
                        }
                    }
                    is Result.Failure -> Result.Failure(coverImageResult.error)
                }
                val iconResult = when (val getterResult = adData.type.getter("getAdIcon")) {
                    is Result.Success -> getterResult.value.method
                        .invoke(adData, arrayOf(), Any::class.java, Casts::safeCast)
                    is Result.Failure -> Result.Failure(getterResult.error)
                }
                // Handled exactly like the cover image: a null icon adds no URL, and a missing or
                // failing getUrl becomes iconUrlResult's Failure.
                val iconUrlResult = when (iconResult) {
                    is Result.Success -> {
                        val iconObject = iconResult.value
                        if (iconObject == null) {
                            Result.Success(null)
                        } else {
                            val icon = Runtime.Instance.of(iconObject).value
                            when (val getterResult = icon.type.getter("getUrl")) {
                                is Result.Success -> getterResult.value.method
                                    .invoke(icon, arrayOf(), String::class.java, Casts::safeCast)
                                is Result.Failure -> Result.Failure(getterResult.error)
                            }
                        }
                    }
                    is Result.Failure -> Result.Failure(iconResult.error)
                }
                // Checked in the order advertiser, headline, call to action, body, cover URL, icon
                // URL. For example, if both headline and icon fail, the headline error is
                // returned. These errors carry no source key here; parseAd adds it.
                val advertiserName = when (advertiserNameResult) {
                    is Result.Success -> advertiserNameResult.value
                    is Result.Failure -> return@data Result.Failure(advertiserNameResult.error)
                }
                val headline = when (headlineResult) {
                    is Result.Success -> headlineResult.value
                    is Result.Failure -> return@data Result.Failure(headlineResult.error)
                }
                val callToAction = when (callToActionResult) {
                    is Result.Success -> callToActionResult.value
                    is Result.Failure -> return@data Result.Failure(callToActionResult.error)
                }
                val body = when (bodyResult) {
                    is Result.Success -> bodyResult.value
                    is Result.Failure -> return@data Result.Failure(bodyResult.error)
                }
                val coverImageUrl = when (coverImageUrlResult) {
                    is Result.Success -> coverImageUrlResult.value
                    is Result.Failure -> return@data Result.Failure(coverImageUrlResult.error)
                }
                val iconUrl = when (iconUrlResult) {
                    is Result.Success -> iconUrlResult.value
                    is Result.Failure -> return@data Result.Failure(iconUrlResult.error)
                }
                // The cover URL comes first, then the icon URL. Both present give [cover, icon],
                // only an icon gives [icon], and neither gives an empty list.
                val imageUrls = ArrayList<String>()
                if (coverImageUrl != null) {
                    imageUrls.add(coverImageUrl)
                }
                if (iconUrl != null) {
                    imageUrls.add(iconUrl)
                }
                // The nullable strings are passed as they are, so a null headline or body reaches
                // Structured as null instead of being left out as in the GMA map. The argument
                // order is advertiser, headline, image URLs, call to action, body.
                Result.Success(NativeAdData.Structured(advertiserName, headline, imageUrls, callToAction, body))
            }
            return sourceKey to metaData
        }
    }
}
