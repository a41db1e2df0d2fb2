/*
 * Declares the backend HTTP API as a Retrofit interface, where each method describes one request
 * (verb, relative path, path, query, form or body parameters) and the typed reactive stream its
 * response is delivered on. Return types mix RxJava 1 Observable with RxJava 2 Flowable and
 * Completable, so the Retrofit instance that creates this interface needs a call adapter for each
 * family. Several endpoints are declared more than once, differing only in stream type or in which
 * optional parameters they send. Paths have no leading slash, so they resolve relative to the
 * configured base URL. The methods share no state and impose no call order of their own.
 */
package im.grouvi.app.backend

import im.grouvi.app.App
import im.grouvi.app.R
import im.grouvi.app.entity.ActiveDevice
import im.grouvi.app.entity.AppConfigs
import im.grouvi.app.entity.AppDailyStat
import im.grouvi.app.entity.AuthData
import im.grouvi.app.entity.BannedGroupMember
import im.grouvi.app.entity.Channel
import im.grouvi.app.entity.ChannelKeyword
import im.grouvi.app.entity.ChannelMembership
import im.grouvi.app.entity.ContentMessage
import im.grouvi.app.entity.ExploreCounters
import im.grouvi.app.entity.GroupChannel
import im.grouvi.app.entity.GroupMember
import im.grouvi.app.entity.GrouviLinkSourceResponse
import im.grouvi.app.entity.JoinRequest
import im.grouvi.app.entity.JoinedGroup
import im.grouvi.app.entity.LocationDetails
import im.grouvi.app.entity.LocationName
import im.grouvi.app.entity.Membership
import im.grouvi.app.entity.Message
import im.grouvi.app.entity.Post
import im.grouvi.app.entity.PostCategory
import im.grouvi.app.entity.ReportedGroup
import im.grouvi.app.entity.ReportedUser
import im.grouvi.app.entity.User
import im.grouvi.app.modules.similarApp.SimilarApp

import io.reactivex.Completable
import io.reactivex.Flowable

import kotlin.Unit

import me.solmedex.rafaelekol.cevsen.entities.JwtToken

import okhttp3.ResponseBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.HTTP
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Path
import retrofit2.http.Query

import rx.Observable

/**
 * Without this annotation Kotlin would emit wildcard types such as Map<String, ? extends Object>
 * in the Java signatures of parameters like the body maps and hashtag lists, and Retrofit rejects
 * parameter types that contain wildcards when it builds the service.
 */
@JvmSuppressWildcards
interface ApiService {

    /**
     * The response is kept as a plain string map rather than an entity, so callers read the keys
     * they need directly.
     */
    @GET("upload/credentials")
    fun uploadCredentials() : Observable<Map<String, String>>

    /**
     * The whole map is serialized as the request body by the converter registered on Retrofit, and
     * the response is parsed into AuthData.
     */
    @POST("device")
    fun login(@Body params: Map<String, Any?>): Observable<AuthData>

    /**
     * The same endpoint is declared again below as appGroupsRx2. The two differ only in whether
     * the caller subscribes with RxJava 1 or RxJava 2.
     */
    @GET("app/groups")
    fun appGroups(
            @Query("page") page: Int,
            @Query("limit") limit: Int): Observable<List<GroupChannel>>

    @GET("app/groups/counts")
    fun exploreCounts(): Observable<ExploreCounters>

    @PUT("app/groups/reset_new")
    fun exploreResetNewGroups(): Observable<Unit>

    @GET("apps")
    fun similarApps(
            @Query("page") page: Int,
            @Query("limit") limit: Int) : Flowable<List<SimilarApp>>

    @PUT("app/groups/{id}/define")
    fun defineAppGroup(@Path("id") channelId: Long): Observable<Unit>

    @PUT("app/groups/{id}/undefine")
    fun undefineAppGroup(@Path("id") channelId: Long): Observable<Unit>

    @GET("app/groups")
    fun appGroupsRx2(
            @Query("page") page: Int,
            @Query("limit") limit: Int): Flowable<List<GroupChannel>>

    /**
     * The all flag defaults to null, and Retrofit leaves null query values out of the URL, so all
     * is sent only when a caller passes it explicitly.
     */
    @GET("app/groups/defined")
    fun appRecommendedGroups(
            @Query("page") page: Int,
            @Query("limit") limit: Int,
            @Query("all") all: Boolean? = null): Observable<List<GroupChannel>>


    @GET("app/groups/popular")
    fun popularGroups(
            @Query("page") page: Int,
            @Query("limit") limit: Int): Observable<List<GroupChannel>>

    /**
     * This shares its parameters with searchGroupsGlobal and differs only in path, so the
     * app-scoped and global searches return the same GroupChannel shape.
     */
    @GET("app/groups/search")
    fun searchAppGroups(
            @Query("term") term: String,
            @Query("page") page: Int,
            @Query("limit") limit: Int): Observable<List<GroupChannel>>

    @GET("groups/search")
    fun searchGroupsGlobal(
            @Query("term") term: String,
            @Query("page") page: Int,
            @Query("limit") limit: Int): Observable<List<GroupChannel>>

    @GET("app/groups/search")
    fun searchAppGroupsRx2(
            @Query("term") term: String,
            @Query("page") page: Int,
            @Query("limit") limit: Int): Flowable<List<GroupChannel>>

    @GET("users/search")
    fun searchUsersGlobal(
            @Query("term") term: String,
            @Query("page") page: Int,
            @Query("limit") limit: Int): Flowable<List<User>>

    @GET("admin/users/search")
    fun searchAppUsers(
            @Query("term") term: String,
            @Query("page") page: Int,
            @Query("limit") limit: Int): Flowable<List<User>>

    @GET("app/users/counts")
    fun getUsersExploreCounts(): Flowable<ExploreCounters>

    @GET("app/users")
    fun getUsers(
            @Query("page") page: Int,
            @Query("limit") limit: Int): Flowable<List<User>>

    @GET("channels/{id}")
    fun channelRx2(@Path("id") id: Long): Flowable<Channel>

    @GET("channels/{id}")
    fun channel(@Path("id") id: Long): Observable<Channel>

    /**
     * This overload and the next one hit the same URL. Only this one can send order_by. For
     * example, filters = ["a", "b"] repeats the filters[] key once per item, and a null list, term
     * or order sends nothing for that key.
     */
    @GET("channels/{id}/messages/search")
    fun searchPosts(@Path("id") id: Long,
                    @Query("term") term: String? = null,
                    @Query("filters[]") filters: List<String>? = null,
                    @Query("order_by") orderBy: String? = null,
                    @Query("page") page: Int,
                    @Query("limit") limit: Int?): Flowable<List<Post>>

    /**
     * Kotlin callers that omit term or filters get null through the default, so the request then
     * carries only page and the limit (when non-null).
     */
    @GET("channels/{id}/messages/search")
    fun searchPosts(@Path("id") id: Long,
                    @Query("term") term: String? = null,
                    @Query("filters[]") filters: List<String>? = null,
                    @Query("page") page: Int,
                    @Query("limit") limit: Int?): Flowable<List<Post>>

    @GET("post_message")
    fun getPostByArticleId(@Query("article_id") articleId: Long?): Flowable<Post>

    /**
     * serialType is sent as counted_serial on every call unless overridden. A null from or to
     * bound is dropped from the query, so passing both as null asks for the range without either
     * limit.
     */
    @GET("channels/{id}/messages")
    fun channelMessages(@Path("id") id: Long,
                        @Query("from") from: Long?,
                        @Query("to") to: Long?,
                        @Query("serial_type") serialType: String = "counted_serial"): Observable<List<Message>>

    @GET("channels/{id}/messages/search")
    fun searchChannelMessages(@Path("id") id: Long,
                              @Query("term") term: String? = null,
                              @Query("filters[]") filters: List<String>? = null,
                              @Query("order_by") orderBy: String? = null,
                              @Query("page") page: Int,
                              @Query("limit") limit: Int?): Observable<List<ContentMessage>>

    /**
     * Fetches the messages around a single serial. For example, beforeCount 10 and afterCount 5
     * ask for up to 10 messages before it and 5 after it.
     */
    @GET("channels/{id}/messages/context")
    fun channelMessagesWithContext(@Path("id") id: Long,
                                   @Query("message_serial") serial: Long,
                                   @Query("messages_before_count") beforeCount: Int,
                                   @Query("messages_after_count") afterCount: Int): Observable<List<Message>>

    /**
     * This uses the same messages endpoint as channelMessages but narrows it by user, membership
     * and the blocked_for_review flag. A null userId or membershipId is omitted from the query.
     */
    @GET("channels/{id}/messages")
    fun spammedUserMessages(@Path("id") id: Long,
                            @Query("user_id") userId: Long?,
                            @Query("blocked_for_review") isReviewed: Boolean,
                            @Query("membership_id") membershipId: Long?): Observable<List<ContentMessage>>

    @GET("admin/messages/posts")
    fun postMessagesForAdmin(@Query("from") fromCountedSerial: Long? = null,
                                @Query("to") toCountedSerial: Long? = null,
                                @Query("limit") limit: Int? = null): Flowable<List<Post>>

    /**
     * Every filter is optional and null by default, so postMessages(id) alone requests the
     * channel's posts with no range. A non-empty hashtags list repeats the hashtags[] key once per
     * tag.
     */
    @GET("channels/{id}/messages")
    fun postMessages(@Path("id") id: Long,
                        @Query("from") fromCountedSerial: Long? = null,
                        @Query("to") toCountedSerial: Long? = null,
                        @Query("limit") limit: Int? = null,
                        @Query("hashtags[]") hashtags: List<String>? = null,
                        @Query("updated_after") updatedAfter: String? = null): Flowable<List<Post>>

    @GET("messages/{id}")
    fun message(@Path("id") id: Long): Observable<Message>

    @GET("messages/{id}")
    fun messageRx2(@Path("id") id: Long): Flowable<Message>

    @GET("groups/{id}/memberships/banned")
    fun getBannedUsers(@Path("id") id: Long,
                       @Query("page") page: Int,
                       @Query("limit") limit: Int): Observable<List<BannedGroupMember>>

    /**
     * With form encoding, each list element becomes its own hashtags[] field in the body, so a
     * list of three tags sends three fields.
     */
    @FormUrlEncoded
    @PUT("admin/groups/{id}")
    fun updateAppPostCategories(@Path("id") id: Long,
                                @Field("hashtags[]") hashtags: MutableList<String>): Completable

    /**
     * This is the membership-level counterpart of updateAppPostCategories and sends the same
     * repeated hashtags[] form fields.
     */
    @FormUrlEncoded
    @PUT("memberships/{id}")
    fun updatePostCategories(@Path("id") id: Long,
                             @Field("hashtags[]") hashtags: List<String>): Flowable<Void>

    @GET("membership")
    fun getMembership(@Query("message_id") messageId: Long): Observable<Membership>

    /**
     * The fixed onlines_first=true query is written into the path itself, and Retrofit appends
     * page and limit after it.
     */
    @GET("groups/{id}/memberships?onlines_first=true")
    fun groupMemberships(@Path("id") id: Long,
                         @Query("page") page: Int,
                         @Query("limit") limit: Int): Observable<List<GroupMember>>

    @GET("groups/{id}/memberships/search")
    fun groupMembershipsBySearchTerm(@Path("id") id: Long,
                                     @Query("term") term: String,
                                     @Query("page") page: Int,
                                     @Query("limit") limit: Int): Observable<List<GroupMember>>

    /**
     * defined is sent as true unless a caller overrides it. getAppUsers reads the same path
     * without the defined filter.
     */
    @GET("admin/users")
    fun recommendedUsers(@Query("defined") defined: Boolean = true,
                         @Query("limit") limit: Int) : Observable<List<User>>

    @GET("stats/daily")
    fun appStats(): Observable<List<AppDailyStat>>

    /**
     * The token response is returned as an untyped map, so callers pick the fields out by key.
     */
    @GET("payments/braintree/token")
    fun getBraintreeToken(@Query("merchant_id") merchantId: Long): Observable<Map<String, Any>>

    @POST("payments/braintree/checkout")
    fun payWithCreditCardViaBraintree(@Body params: Map<String, Any?>): Observable<ResponseBody>

    @POST("payments/mobilnik")
    fun jwtMessageWithParams(@Body params: Map<String, Any?>): Observable<JwtToken>

    @GET("users/{id}/payment_accounts")
    fun getUserPaymentAccounts(@Path("id") id: Long): Observable<ResponseBody>

    @POST("user/payment_accounts")
    fun addPaymentMethod(@Body params: Map<String, Any?>): Observable<ResponseBody>

    /**
     * The appName default is evaluated anew on each call that omits it, from App.s applied to the
     * app_unique_name string resource.
     */
    @GET("app/keywords")
    fun keywords(@Query("page") page: Int,
                 @Query("limit") limit: Int,
                 @Query("app_name") appName: String = App.s(R.string.app_unique_name)) : Observable<List<ChannelKeyword>>

    @GET("app/keywords/{keyword_id}/groups")
    fun keywordGroups(@Path("keyword_id") keywordId: Long,
                      @Query("page") page: Int,
                      @Query("limit") limit: Int,
    ) : Observable<List<GroupChannel>>

    /**
     * This and the following PUT user methods all target one endpoint and differ only in which
     * query fields they send. A null here leaves that setting out of the request.
     */
    @PUT("user")
    fun updateNotificationSettings(@Query("muted") notificationsMuted: Boolean?,
                                   @Query("push_notify_on") notifyOn: String?) : Completable

    @PUT("user")
    fun updateDirectPrivacy(@Query("contactable_user_property") directPrivacy: String) : Observable<Void>

    /**
     * Each null argument is omitted from the query, so a call can change, for example, only
     * firstName and leave the other fields out of the request.
     */
    @PUT("user")
    fun updateCurrentUser(@Query("first_name") firstName: String?,
                          @Query("last_name") lastName: String?,
                          @Query("avatar") avatar: String?,
                          @Query("avatar_thumb") avatarThumb: String?,
                          @Query("description") description: String?,
                          @Query("phone") contactPhone: String?) : Observable<Void>

    @PUT("user")
    fun sendInviterId(@Query("inviter_id") inviterId: Long): Observable<Void>

    @DELETE("user")
    fun deleteAccount(): Observable<Void>

    @GET("place")
    fun getCurrentLocation() : Observable<LocationDetails>

    @GET("groups/place_details")
    fun getLocationDetails(@Query("place_id") locationId: String) : Observable<LocationDetails>

    @GET("groups/locations")
    fun getLocations(@Query("input") query: String) : Observable<List<LocationName>>

    /**
     * A null pushTokenState is left out, while uid and pushToken are always sent.
     */
    @PUT("user/device")
    fun sendPushToken(@Query("uid") uid: String,
                      @Query("push_token") pushToken: String,
                      @Query("push_state") pushTokenState: String?): Observable<Void>

    /**
     * Same request as sendMessageRx2. This one emits on an RxJava 1 Observable, while the other
     * only signals completion or error.
     */
    @POST("channels/{id}/messages")
    fun sendMessage(@Path("id") id: Long,
                    @Body params: Map<String, Any?>): Observable<Void>

    @POST("channels/{id}/messages")
    fun sendMessageRx2(@Path("id") id: Long,
                    @Body params: Map<String, Any?>): Completable

    @PUT("messages/{id}")
    fun editMessage(@Path("id") id: Long,
                    @Body params: Map<String, Any?>): Observable<Void>

    @PUT("user/device")
    fun sendDeviceInfo(@Body params: Map<String, Any?>): Observable<Unit>

    /**
     * Without an id, this ends the session of the current device. The overload with deviceId
     * targets a specific device from getActiveDevices.
     */
    @DELETE("user/device/access_token")
    fun logoutDevice(): Observable<Void>

    @DELETE("user/payment_accounts/{id}")
    fun deletePaymentMethod(@Path("id") channelId: Long): Observable<Void>

    @DELETE("user/devices/{device_id}/access_token")
    fun logoutDevice(@Path("device_id") deviceId: Long): Observable<Void>

    @DELETE("user/devices/access_tokens")
    fun closeOtherDevices() : Observable<Void>

    @GET("user/devices")
    fun getActiveDevices(): Observable<List<ActiveDevice>>

    @PUT("user/devices/all_seen")
    fun activeDevicesAllSeen(): Observable<Void>

    /**
     * The raw ResponseBody is handed to the caller unparsed, so the caller must read and close it.
     */
    @GET("user/sync_data")
    fun syncData() : Observable<ResponseBody>

    @POST("groups")
    fun createGroup(@Body params: Map<String, Any?>): Observable<ChannelMembership>

    @PUT("groups/{id}")
    fun updateGroup(@Path("id") id: Long,
                    @Body params: Map<String, Any?>): Observable<Void>

    /**
     * The overload below adds skip_events to the same request. This one leaves that parameter out
     * entirely.
     */
    @PUT("groups/{id}")
    fun updateGroupAvatar(@Path("id") id: Long,
                    @Query("picture") avatar: String,
                    @Query("picture_thumb") avatarThumb: String): Observable<Void>

    @PUT("groups/{id}")
    fun updateGroupAvatar(@Path("id") id: Long,
                    @Query("picture") avatar: String,
                    @Query("picture_thumb") avatarThumb: String,
                    @Query("skip_events") skipEvents: Int): Observable<Void>

    @DELETE("groups/{id}")
    fun deleteGroup(@Path("id") id: Long?): Observable<Void>

    /**
     * All flags default to null and are omitted when null, so updateMembership(5, muted = true)
     * sends only muted=true to memberships/5 and leaves pinned, hidden, ignored and username out.
     */
    @PUT("memberships/{id}")
    fun updateMembership(@Path("id") id: Long,
                         @Query("muted") muted: Boolean? = null,
                         @Query("pinned") pinned: Boolean? = null,
                         @Query("hidden") hidden: Boolean? = null,
                         @Query("ignored") ignored: Boolean? = null,
                         @Query("username") username: String? = null): Observable<Void>

    @DELETE("memberships/{id}")
    fun leaveGroup(@Path("id") id: Long): Observable<Void>

    @GET("comments_group")
    fun commentsChannel(@Query("message_id") id: Long): Flowable<Channel>

    @GET("groups/{id}/memberships/pending")
    fun joinRequests(@Path("id") id: Long): Observable<List<JoinRequest>>

    @PUT("memberships/{id}/accept")
    fun acceptJoinRequest(@Path("id") id: Long): Observable<Void>

    @PUT("memberships/{id}/reject")
    fun rejectJoinRequest(@Path("id") id: Long): Observable<Void>

    @PUT("memberships/{id}/adminize")
    fun makeMemberAdmin(@Path("id") id: Long): Observable<Void>

    @PUT("memberships/{id}/memberize")
    fun makeAdminMember(@Path("id") id: Long): Observable<Void>

    @PUT("memberships/{id}/ban")
    fun banUser(@Path("id") id: Long, @Query("duration") duration: Int): Observable<Void>

    @PUT("messages/{id}/block")
    fun banUserByMessageId(@Path("id") id: Long, @Query("duration") duration: Int): Observable<Void>

    /**
     * joinGroup below posts to the same path but can add a username and parses the response as a
     * Membership, while this variant sends only the path and returns Unit.
     */
    @POST("groups/{id}/memberships")
    fun createMembershipRequest(@Path("id") id: Long): Observable<Unit>


    @PUT("memberships/{id}/unban")
    fun unbanUser(@Path("id") id: Long): Observable<Void>

    @POST("groups/{id}/memberships")
    fun joinGroup(@Path("id") id: Long,
                  @Query("username") username: String?): Observable<Membership>

    @DELETE("messages/{id}")
    fun deleteMessage(@Path("id") id: Long): Flowable<Void>

    @DELETE("admin/messages/{message_id}")
    fun deleteMessageAsAppAdmin(@Path("message_id") messageId: Long): Completable

    @PUT("messages/{id}/pin")
    fun pinMessage(@Path("id") id: Long): Flowable<Void>

    @PUT("messages/{id}/unpin")
    fun unpinMessage(@Path("id") id: Long): Flowable<Void>

    /**
     * A null userId drops user_id from the query, which leaves an empty POST to directs.
     */
    @POST("directs")
    fun createDirectChat(@Query("user_id") userId: Long?): Observable<ChannelMembership>

    /**
     * The app_owner=true query is fixed in the path, so this takes no parameters.
     */
    @POST("directs?app_owner=true")
    fun contactAppOwner(): Observable<ChannelMembership>

    @GET("users/{id}")
    fun user(@Path("id") id: Long): Observable<User>

    @GET("users/{id}/memberships")
    fun userJoinedGroups(@Path("id") id: Long,
                         @Query("page") page: Int,
                         @Query("limit") limit: Int): Observable<List<JoinedGroup>>

    @GET("admin/users")
    fun getAppUsers(
            @Query("page") page: Int,
            @Query("limit") limit: Int
    ): Flowable<List<User>>

    @GET("app/unregistered_users")
    fun unregisteredUsers(
            @Query("page") page: Int,
            @Query("limit") limit: Int
    ): Observable<List<User>>

    @GET("app/unregistered_users/search")
    fun searchUnregisteredUsers(
            @Query("term") term: String? = "",
            @Query("page") page: Int,
            @Query("limit") limit: Int
    ): Observable<List<User>>

    @GET("admin/users/admins")
    fun getAppAdmins(
            @Query("page") page: Int,
            @Query("limit") limit: Int
    ): Flowable<List<User>>

    @GET("admin/users/blocked")
    fun blockedUsers(
            @Query("page") page: Int,
            @Query("limit") limit: Int
    ): Flowable<List<User>>

    @GET("admin/users/reported")
    fun reportedUsers(
            @Query("page") page: Int,
            @Query("limit") limit: Int
    ): Flowable<List<ReportedUser>>

    @GET("admin/groups/reported")
    fun reportedGroups(
            @Query("page") page: Int,
            @Query("limit") limit: Int
    ): Flowable<List<ReportedGroup>>

    @GET("admin/users/article_authors")
    fun articleAuthors(
            @Query("page") page: Int,
            @Query("limit") limit: Int
    ): Flowable<List<User>>

    @PUT("admin/users/{user_id}/adminize ")
    fun adminize(@Path("user_id") userId: Long): Completable

    @PUT("admin/users/{user_id}/memberize ")
    fun memberize(@Path("user_id") userId: Long): Completable

    @PUT("admin/users/{id}/block")
    fun blockUser(@Path("id") id: Long): Completable

    @PUT("admin/users/{id}/unblock")
    fun unblockUser(@Path("id") id: Long): Completable

    @PUT("admin/users/{id}/verify")
    fun verifyUser(@Path("id") id: Long): Completable

    @PUT("admin/users/{id}/unverify")
    fun unverifyUser(@Path("id") id: Long): Completable

    @PUT("admin/groups/{id}/unreport")
    fun deleteGroupReports(@Path("id") id: Long): Completable

    @DELETE("admin/groups/{id}")
    fun deleteGroupRx2(@Path("id") id: Long): Completable

    @HTTP(method = "DELETE", path = "admin/groups/{id}", hasBody = true)
    @FormUrlEncoded
    fun deleteGroupWithReason(@Path("id") groupId: Long,
                              @Field("reason") reason: String): Completable

    @POST("groups/validate")
    fun validateGroup(@Body params: Map<String, Any?>): Observable<Void>

    @GET("admin/app")
    fun getAppConfigs() : Flowable<AppConfigs>

    @PUT("admin/app")
    fun updateAppConfig(@Body params: Map<String, Any?>) : Completable

    @POST("messages/{id}/view")
    fun markMessageAsViewed(@Path("id") id: Long): Flowable<Void>

    /**
     * The like and dislike endpoints toggle in pairs: POST sets the reaction and DELETE on the
     * same path clears it.
     */
    @POST("messages/{id}/like")
    fun likeMessage(@Path("id") id: Long): Flowable<Void>

    @POST("messages/{id}/dislike")
    fun dislikeMessage(@Path("id") id: Long): Flowable<Void>

    @POST("messages/{id}/bookmark")
    fun bookmark(@Path("id") id: Long): Flowable<Void>

    @PUT("messages/{id}/dismiss_pin")
    fun dismissPinnedMessage(@Path("id") id: Long): Flowable<Void>

    @DELETE("messages/{id}/like")
    fun unlikeMessage(@Path("id") id: Long): Flowable<Void>

    @DELETE("messages/{id}/dislike")
    fun undislikeMessage(@Path("id") id: Long): Flowable<Void>

    /**
     * Requests an auth code by phone. authCodeByEmail posts to the same endpoint with only an
     * email query.
     */
    @POST("auth_code")
    fun authCode(@Query("phone_code") phoneCode: String,
                 @Query("phone_number") phoneNumber: String): Observable<Void>

    @POST("auth_code")
    fun authCodeByEmail(@Query("email") email: String): Observable<Void>

    /**
     * Despite the POST, this returns a list of users that the server matches from the body map.
     */
    @POST("users")
    fun usersByPhoneNumber(@Body params: Map<String, Any?>): Observable<List<User>>

    @POST("app/unregistered_users")
    fun addUnregisteredUser(@Body params: Map<String, Any?>): Observable<User>

    @PUT("app/unregistered_users/{user_id}")
    fun updateUnregisteredUser(@Path("user_id") userId: Long,
                               @Body params: Map<String, Any?>): Observable<User>

    @DELETE("app/unregistered_users/{user_id}")
    fun deleteUnregisteredUser(@Path("user_id") userId: Long) : Observable<Unit>

    /**
     * This is paired with undefineUser, and the two differ only in the final path segment.
     */
    @PUT("app/users/{id}/define")
    fun defineUser(@Path("id") id: Long): Observable<Unit>

    @PUT("app/users/{id}/undefine")
    fun undefineUser(@Path("id") id: Long): Observable<Unit>

    @POST("groups/{id}/report")
    fun reportGroup(@Path("id") id: Long,
                    @Query("reason") reason: String): Observable<Void>

    @POST("users/{id}/report")
    fun reportUser(@Path("id") id: Long,
                   @Query("reason") reason: String): Observable<Void>


    /**
     * This is paired with unspamMessage, which calls DELETE on the same path to withdraw the spam
     * report.
     */
    @POST("messages/{id}/spam_report")
    fun spamMessage(@Path("id") id: Long): Observable<Void>

    @DELETE("messages/{id}/spam_report")
    fun unspamMessage(@Path("id") id: Long): Observable<Void>

    @GET("admin/app/hashtags")
    fun getAllPostCategories(): Flowable<List<PostCategory>>

    /**
     * path is sent as a query value, so Retrofit URL-encodes it rather than treating it as part of
     * the request path.
     */
    @GET("links/source")
    fun getGrouviLinkSource(@Query("path") path: String): Observable<GrouviLinkSourceResponse>
}
