/*
 * Declares the Retrofit client contract for the WaWi backend: each suspend method maps one HTTP
 * verb and relative path to a request, and a Retrofit instance built elsewhere turns the interface
 * into a working proxy. Paths have no leading slash, so they resolve under the base URL's own
 * path, which Retrofit requires to end in "/". Every method returns Response<T>, so HTTP error
 * statuses come back as a non-successful Response with body() null and the content in errorBody(),
 * while transport failures surface as exceptions from the suspending call. Nullable @Query and
 * @Part arguments left null are dropped from the request, which is how the many optional filters
 * stay out of the URL.
 */
package de.velnotix.shared.wawi

import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

/**
 * Retrofit API Service für WaWi Backend
 */
interface WaWiApiService {
    
    // ==================== AUTHENTICATION ====================
    
    @POST("public/auth/login")
    suspend fun login(@Body request: WaWiLoginRequest): Response<WaWiAuthResponse>
    
    /**
     * Shares WaWiAuthResponse with login, register and getMe, so callers can handle the result of
     * any of these sign-in routes with the same code.
     */
    @POST("public/auth/google/token")
    suspend fun googleTokenLogin(@Body request: WaWiGoogleTokenRequest): Response<WaWiAuthResponse>

    /**
     * Takes and returns its own refresh types instead of WaWiAuthResponse, and the refresh data
     * travels in the request body rather than in a path or query value.
     */
    @POST("public/auth/refresh")
    suspend fun refreshToken(@Body request: WaWiRefreshTokenRequest): Response<WaWiRefreshTokenResponse>
    
    /**
     * Sends neither body nor query, so anything that identifies the caller has to come from the
     * HTTP client the interface is built with; the result reuses WaWiAuthResponse.
     */
    @GET("auth/me")
    suspend fun getMe(): Response<WaWiAuthResponse>

    // ==================== CRASH REPORTING ====================

    @POST("public/crash-report")
    suspend fun submitCrashReport(@Body request: CrashReportRequest): Response<CrashReportResponse>

    // ==================== NOTIFICATIONS ====================

    @GET("public/notifications")
    suspend fun getAppNotifications(
        @Query("since") since: String? = null,
        @Query("appVersion") appVersion: String? = null,
        @Query("country") country: String? = null,
        @Query("language") language: String? = null,
        @Query("daysSinceInstall") daysSinceInstall: Int? = null
    ): Response<AppNotificationListResponse>

    /**
     * Reports one notification event per call, while trackNotificationEventsBatch posts many under
     * a separate events/batch route; both answer with NotificationEventResponse. The listing call
     * above puts only non-null filters in its query, so calling it with no arguments requests
     * public/notifications with no query string.
     */
    @POST("public/notifications/event")
    suspend fun trackNotificationEvent(@Body request: NotificationEventRequest): Response<NotificationEventResponse>

    /**
     * One request carries the whole NotificationEventBatchRequest, so a non-successful Response
     * concerns every event in it and the caller decides what happens to all of them.
     */
    @POST("public/notifications/events/batch")
    suspend fun trackNotificationEventsBatch(@Body request: NotificationEventBatchRequest): Response<NotificationEventResponse>

    /**
     * Registration returns WaWiAuthResponse like login, so a successful registration can be
     * handled by the same result code.
     */
    @POST("public/auth/register")
    suspend fun register(@Body request: WaWiRegisterRequest): Response<WaWiAuthResponse>
    
    /**
     * forgotPassword and resetPassword are separate routes with separate request types, and both
     * return only WaWiSimpleResponse.
     */
    @POST("public/auth/forgot-password")
    suspend fun forgotPassword(@Body request: WaWiForgotPasswordRequest): Response<WaWiSimpleResponse>

    @POST("public/auth/reset-password")
    suspend fun resetPassword(@Body request: WaWiResetPasswordRequest): Response<WaWiSimpleResponse>

    /**
     * The path carries no id, so the request body alone decides which account is addressed.
     */
    @POST("public/auth/resend-verification")
    suspend fun resendVerification(@Body request: WaWiResendVerificationRequest): Response<WaWiSimpleResponse>
    
    /**
     * Posts with no body, so the session being ended can only be identified by what the HTTP
     * client attaches to the request.
     */
    @POST("auth/logout")
    suspend fun logout(): Response<WaWiSimpleResponse>
    
    // ==================== GOOGLE AUTH / LICENSE VALIDATION ====================
    
    @GET("public/auth/google/status")
    suspend fun getGoogleAuthStatus(): Response<WaWiGoogleAuthStatusResponse>
    
    // ==================== BACKUPS ====================
    
    @POST("pos-backups/upload")
    suspend fun uploadBackup(@Body request: BackupUploadRequest): Response<BackupUploadResponse>
    
    /**
     * The {id} routes below take a backup id as a single path segment.
     */
    @GET("pos-backups")
    suspend fun listBackups(): Response<BackupListResponse>
    
    /**
     * Usage is fetched separately from the list, so showing both costs two requests.
     */
    @GET("pos-backups/usage")
    suspend fun getBackupUsage(): Response<BackupUsageResponse>
    
    /**
     * Returns a typed BackupDownloadResponse parsed by the converter, unlike downloadPoolImage,
     * which streams raw bytes.
     */
    @GET("pos-backups/{id}/download")
    suspend fun downloadBackup(@Path("id") backupId: String): Response<BackupDownloadResponse>

    /**
     * The image set travels in the POST body, so its size is not bounded by URL length limits as a
     * GET query would be.
     */
    @POST("pos-backups/images/missing")
    suspend fun getMissingBackupImages(@Body request: BackupImageMissingRequest): Response<BackupImageMissingResponse>

    @GET("pos-backups/images/pool/{hash}")
    @Streaming
    suspend fun downloadPoolImage(@Path("hash") hash: String): Response<okhttp3.ResponseBody>

    /**
     * Reads the image manifest stored for one backup; saveBackupImageManifest posts to the same
     * path and returns the same response type.
     */
    @GET("pos-backups/{id}/images/manifest")
    suspend fun getBackupImageManifest(@Path("id") backupId: String): Response<BackupImageManifestResponse>

    /**
     * Same path as getBackupImageManifest but POST, so only the verb selects between reading and
     * writing the manifest.
     */
    @POST("pos-backups/{id}/images/manifest")
    suspend fun saveBackupImageManifest(@Path("id") backupId: String, @Body request: BackupImageManifestRequest): Response<BackupImageManifestResponse>

    /**
     * Returns a parsed BackupImageDownloadResponse rather than a stream, so the converter holds
     * the whole content in memory.
     */
    @GET("pos-backups/{id}/images/download")
    suspend fun downloadBackupImages(@Path("id") backupId: String): Response<BackupImageDownloadResponse>

    @Multipart
    @POST("pos-backups/{id}/images")
    suspend fun uploadBackupImages(
        @Path("id") backupId: String,
        @Part file: MultipartBody.Part,
        @Part("imageCount") imageCount: RequestBody
    ): Response<BackupImageUploadResponse>

    /**
     * Chunked variant of uploadBackupImages: each call sends one file part together with
     * partNumber and totalParts, all as RequestBody values the caller builds. mode defaults to
     * null, and Retrofit skips a null part, so that field is absent from the form unless supplied.
     */
    @Multipart
    @POST("pos-backups/{id}/images/chunk")
    suspend fun uploadBackupImageChunk(
        @Path("id") backupId: String,
        @Part file: MultipartBody.Part,
        @Part("partNumber") partNumber: RequestBody,
        @Part("totalParts") totalParts: RequestBody,
        @Part("imageCount") imageCount: RequestBody,
        @Part("mode") mode: RequestBody? = null
    ): Response<BackupImageChunkResponse>
    
    // ==================== INCOMING INVOICES ====================

    @GET("incoming-invoices")
    suspend fun getIncomingInvoices(
        @Query("updatedSince") updatedSince: String? = null,
        @Query("page") page: Int = 1,
        @Query("limit") limit: Int = 100
    ): Response<RemoteIncomingInvoiceListResponse>

    /**
     * Returns the invoice directly as RemoteIncomingInvoice instead of a wrapper. The list call
     * above defaults to page 1 and limit 100 and omits updatedSince when null, so a bare call
     * requests incoming-invoices?page=1&limit=100.
     */
    @GET("incoming-invoices/{id}")
    suspend fun getIncomingInvoice(@Path("id") invoiceId: String): Response<RemoteIncomingInvoice>

    /**
     * Sends only the file part; its name and filename must be set on the MultipartBody.Part
     * itself. getIncomingInvoiceUploadStatus queries a status by a ref string under the uploads
     * route.
     */
    @Multipart
    @POST("incoming-invoices/upload")
    suspend fun uploadIncomingInvoice(
        @Part file: MultipartBody.Part
    ): Response<IncomingInvoiceUploadResponse>

    /**
     * ref fills one path segment and is encoded by Retrofit, so a value containing '/' cannot
     * reach a deeper route.
     */
    @GET("incoming-invoices/uploads/{ref}")
    suspend fun getIncomingInvoiceUploadStatus(@Path("ref") ref: String): Response<IncomingInvoiceUploadStatusResponse>
    
    /**
     * Returns the raw ResponseBody with no converter applied, so parsing the design is left to the
     * caller, who must also consume or close the body.
     */
    @GET("pos/sync/invoice-design")
    suspend fun getInvoiceDesign(): Response<ResponseBody>

    /**
     * Raw body again; this interface fixes no structure for the company data.
     */
    @GET("pos/company")
    suspend fun getCompany(): Response<ResponseBody>

    /**
     * The GET here and uploadCompanyLogo share the settings/company/logo path and both use raw
     * bodies, so the image bytes come back unparsed.
     */
    @GET("settings/company/logo")
    suspend fun getCompanyLogo(): Response<ResponseBody>

    @Multipart
    @POST("settings/company/logo")
    suspend fun uploadCompanyLogo(@Part file: MultipartBody.Part): Response<ResponseBody>

    /**
     * A GET with no parameters, so the device is identified only by what the HTTP client sends; it
     * shares PosDeviceInfoResponse with updatePosDeviceName.
     */
    @GET("pos/devices/me")
    suspend fun validatePosDevice(): Response<PosDeviceInfoResponse>

    /**
     * Parameterless config fetch; nothing in the request names the device or license.
     */
    @GET("pos/rksv-config")
    suspend fun getRKSVConfig(): Response<WaWiRKSVConfigResponse>

    /**
     * Reads the transit-location name; updateTransitLocationName writes it with PUT on the same
     * path and returns the same type, so either result can be handled the same way.
     */
    @GET("pos/devices/me/transit-location")
    suspend fun getTransitLocationName(): Response<TransitLocationResponse>

    @PUT("pos/devices/me/transit-location")
    suspend fun updateTransitLocationName(@Body request: TransitLocationRequest): Response<TransitLocationResponse>

    /**
     * PUT replaces the name and answers with the full PosDeviceInfoResponse, the same type
     * validatePosDevice returns.
     */
    @PUT("pos/devices/me/name")
    suspend fun updatePosDeviceName(@Body request: PosDeviceNameRequest): Response<PosDeviceInfoResponse>

    // ==================== RKSV / FISKALY ====================

    @GET("pos/fiskaly-config")
    suspend fun getFiskalyConfig(): Response<WaWiFiskalyConfigResponse>

    /**
     * Creates a TSE from the request body alone, while getTseStatus addresses a status by
     * licenseId in the path.
     */
    @POST("pos/create-tse")
    suspend fun createTse(@Body request: WaWiCreateTseRequest): Response<WaWiCreateTseResponse>

    /**
     * licenseId goes into the path as one encoded segment, so each status request addresses one
     * license.
     */
    @GET("pos/tse-status/{licenseId}")
    suspend fun getTseStatus(@Path("licenseId") licenseId: String): Response<WaWiTseStatusResponse>

    /**
     * Parameterless config fetch like getFiskalyConfig, with its own response type.
     */
    @GET("pos/spos-config")
    suspend fun getSposConfig(): Response<WaWiSposConfigResponse>

    /**
     * The body has a default argument, so Kotlin callers can omit it and send a
     * WaWiHeartbeatRequest() built from its own defaults. This route is a PUT under
     * user/devices/{id}, while posHeartbeat and posHeartbeatPublic further down POST a
     * PosHeartbeatRequest.
     */
    @PUT("user/devices/{id}/heartbeat")
    suspend fun deviceHeartbeat(
        @Path("id") deviceId: String,
        @Body body: WaWiHeartbeatRequest = WaWiHeartbeatRequest()
    ): Response<WaWiSimpleResponse>

    /**
     * Fetches the remote debug settings; pushRemoteDebugLogs sends log batches with its own
     * request and response types.
     */
    @GET("pos/debug/config")
    suspend fun getRemoteDebugConfig(): Response<RemoteDebugConfigResponse>

    @POST("pos/debug/logs")
    suspend fun pushRemoteDebugLogs(@Body request: RemoteDebugLogBatchRequest): Response<RemoteDebugLogBatchResponse>

    /**
     * Posts the waiter roster and only gets a simple response back.
     */
    @POST("pos/waiter-roster")
    suspend fun postWaiterRoster(@Body body: WaiterRosterRequest): Response<WaWiSimpleResponse>

    // ==================== PRINT JOBS ====================

    @GET("pos/print-jobs/pending")
    suspend fun getPendingPrintJobs(
        @Query("limit") limit: Int = 50
    ): Response<PendingPrintJobsResponse>

    /**
     * Acknowledges one job by id with a body. The pending-jobs fetch above always sends limit, 50
     * unless the caller passes another value, so at most that many are requested per call.
     */
    @POST("pos/print-jobs/{id}/ack")
    suspend fun ackPrintJob(
        @Path("id") jobId: String,
        @Body request: PrintJobAckRequest
    ): Response<WaWiSimpleResponse>

    // ==================== LICENSE MANAGEMENT ====================

    @GET("licenses")
    suspend fun getLicenses(): Response<WaWiLicensesResponse>

    /**
     * Detail for one license; getLicenses above returns the list type WaWiLicensesResponse, while
     * this returns WaWiLicenseDetailResponse.
     */
    @GET("licenses/{id}")
    suspend fun getLicense(@Path("id") licenseId: String): Response<WaWiLicenseDetailResponse>

    /**
     * POST with no body and no parameters; whatever slot it checks is decided from the request
     * context, not from arguments.
     */
    @POST("pos/check-slot")
    suspend fun checkSlot(): Response<CheckSlotResponse>

    /**
     * sku is required and sent as a query value encoded by Retrofit.
     */
    @GET("pos/sync/article-number")
    suspend fun checkArticleNumber(@Query("sku") sku: String): Response<ArticleNumberCheckResponse>

    /**
     * Binds a device under the license in the path; unbindDevice reverses it with DELETE and needs
     * both ids in the path.
     */
    @POST("licenses/{id}/devices")
    suspend fun bindDevice(
        @Path("id") licenseId: String,
        @Body request: WaWiBindDeviceRequest
    ): Response<WaWiBindDeviceResponse>

    /**
     * Both ids are non-null path segments, each URL-encoded on its own.
     */
    @DELETE("licenses/{licenseId}/devices/{deviceId}")
    suspend fun unbindDevice(
        @Path("licenseId") licenseId: String,
        @Path("deviceId") deviceId: String
    ): Response<WaWiSimpleResponse>

    /**
     * Devices for one license; getUserDevices returns the same WaWiDevicesResponse without needing
     * a license id.
     */
    @GET("licenses/{id}/devices")
    suspend fun getLicenseDevices(@Path("id") licenseId: String): Response<WaWiDevicesResponse>

    @GET("licenses/user-devices")
    suspend fun getUserDevices(): Response<WaWiDevicesResponse>

    /**
     * Validates a device from the body alone, with no license id in the path, unlike
     * validateLicense.
     */
    @POST("licenses/validate-device")
    suspend fun validateDevice(@Body request: WaWiValidateDeviceRequest): Response<WaWiValidateDeviceResponse>

    /**
     * Answers only with WaWiSimpleResponse, so the outcome has to be read from the HTTP status and
     * that simple body.
     */
    @POST("licenses/{id}/validate")
    suspend fun validateLicense(
        @Path("id") licenseId: String,
        @Body request: WaWiValidateLicenseRequest
    ): Response<WaWiSimpleResponse>
    
    // ==================== DEVICE MANAGEMENT (Extended) ====================

    @POST("pos/devices/register")
    suspend fun registerPosDevice(@Body request: PosDeviceRegisterRequest): Response<PosDeviceRegisterResponse>

    /**
     * posHeartbeat and posHeartbeatPublic post the same PosHeartbeatRequest and expect the same
     * response; they differ only in the public/ path prefix.
     */
    @POST("pos/heartbeat")
    suspend fun posHeartbeat(@Body request: PosHeartbeatRequest): Response<WaWiSimpleResponse>

    @POST("public/pos/heartbeat")
    suspend fun posHeartbeatPublic(@Body request: PosHeartbeatRequest): Response<WaWiSimpleResponse>

    /**
     * The response is an untyped Map<String, Any>, so the converter produces generic maps and
     * values, and callers must cast what they read.
     */
    @POST("pos/devices/fcm-token")
    suspend fun registerFcmToken(@Body request: FcmTokenRequest): Response<Map<String, Any>>

    /**
     * Adds TSE data to one POS transaction addressed by saleId; the same saleId keys the invoice
     * PDF, email and BISprint routes below.
     */
    @POST("pos/transactions/{saleId}/tse-data")
    suspend fun updatePosTransactionTseData(
        @Path("saleId") saleId: String,
        @Body request: PosTseDataUpdateRequest
    ): Response<PosTseDataUpdateResponse>

    @GET("pos/sumup/ttp/oauth/start")
    suspend fun startSumUpTtpOAuth(): Response<SumUpTtpOAuthStartResponse>

    /**
     * Pairs with startSumUpTtpOAuth under the same pos/sumup/ttp prefix; both are parameterless
     * GETs with their own response types.
     */
    @GET("pos/sumup/ttp/token")
    suspend fun getSumUpTtpToken(): Response<SumUpTtpTokenResponse>

    @POST("pos/email/merchant-receipt")
    suspend fun sendMerchantReceiptEmail(@Body request: MerchantReceiptEmailRequest): Response<MerchantReceiptEmailResponse>

    @GET("pos/transactions/{saleId}/invoice.pdf")
    @Streaming
    suspend fun getPosInvoicePdf(@Path("saleId") saleId: String): Response<ResponseBody>

    /**
     * Sends the invoice for saleId by email; the remaining options travel in the request body.
     */
    @POST("pos/transactions/{saleId}/invoice/email")
    suspend fun sendPosInvoiceEmail(
        @Path("saleId") saleId: String,
        @Body request: PosInvoiceEmailRequest
    ): Response<PosInvoiceEmailResponse>

    /**
     * Same saleId path pattern as the email route, with its own request and response types.
     */
    @POST("pos/transactions/{saleId}/invoice/bisprint")
    suspend fun sendPosInvoiceToBisprint(
        @Path("saleId") saleId: String,
        @Body request: PosInvoiceBisprintRequest
    ): Response<PosInvoiceBisprintResponse>

    /**
     * Unlike the invoice routes, the Z-Bon email is not keyed by a saleId path segment; everything
     * it needs is in the body.
     */
    @POST("pos/email/zbon")
    suspend fun sendZBonEmail(@Body request: ZBonEmailRequest): Response<ZBonEmailResponse>

    // ==================== CASH REGISTER ====================

    @POST("cash-register/openings")
    suspend fun pushCashOpening(@Body request: CashOpeningSyncRequest): Response<CashRegisterSyncResponse>

    /**
     * Openings and closings post to sibling routes and share CashRegisterSyncResponse with the
     * movements batch, so one result handler serves all three.
     */
    @POST("cash-register/closings")
    suspend fun pushCashClosing(@Body request: CashClosingSyncRequest): Response<CashRegisterSyncResponse>

    /**
     * Movements go up in batches, while openings and closings are sent one per request.
     */
    @POST("cash-register/movements/batch")
    suspend fun pushCashMovementsBatch(@Body request: CashMovementBatchRequest): Response<CashRegisterSyncResponse>
    
    // ==================== SYNC OPERATIONS ====================
    
    @GET("pos/sync/status")
    suspend fun getSyncStatus(@Query("deviceId") deviceId: String): Response<SyncStatusResponse>

    /**
     * Reads the sync settings, and saveSyncSettings posts them back to the same path. The status
     * call above requires deviceId in its query.
     */
    @GET("pos/sync/settings")
    suspend fun getRemoteSyncSettings(): Response<RemoteSyncSettingsResponse>

    @POST("pos/sync/settings")
    suspend fun saveSyncSettings(@Body request: SyncSettingsRequest): Response<WaWiSimpleResponse>

    /**
     * deviceId is required; deviceName and deviceModel are omitted from the query when null, so a
     * bare call sends only deviceId.
     */
    @GET("pos/sync/commands/pending")
    suspend fun getPendingCommands(
        @Query("deviceId") deviceId: String,
        @Query("deviceName") deviceName: String? = null,
        @Query("deviceModel") deviceModel: String? = null
    ): Response<PendingCommandsResponse>
    
    /**
     * Acknowledges one command with PUT, addressed by its id in the path and a CommandAckRequest
     * body.
     */
    @PUT("pos/sync/commands/{id}/ack")
    suspend fun acknowledgeCommand(
        @Path("id") commandId: String,
        @Body request: CommandAckRequest
    ): Response<WaWiSimpleResponse>

    /**
     * q is required; plz, field and mode are left out when null, and limit defaults to 20, so
     * searchRemoteCustomers("x") requests q=x&limit=20.
     */
    @GET("pos/sync/customer/search")
    suspend fun searchRemoteCustomers(
        @Query("q") query: String,
        @Query("plz") plz: String? = null,
        @Query("limit") limit: Int = 20,
        @Query("field") field: String? = null,
        @Query("mode") mode: String? = null
    ): Response<RemoteCustomerSearchResponse>

    /**
     * includePaid is non-null with default false, so every call sends it; with only a query,
     * searchRemoteOrders("x") requests q=x&limit=20&includePaid=false. Boolean values are written
     * as true or false.
     */
    @GET("pos/sync/orders/unpaid")
    suspend fun searchRemoteOrders(
        @Query("q") query: String,
        @Query("limit") limit: Int = 20,
        @Query("field") field: String? = null,
        @Query("mode") mode: String? = null,
        @Query("includePaid") includePaid: Boolean = false
    ): Response<RemoteOrderSearchResponse>

    @POST("pos/sync/repair-status")
    suspend fun pushRepairStatus(@Body request: RepairStatusSyncRequest): Response<RepairStatusSyncResponse>

    /**
     * Status is a GET, while lookup, issue, redeem and refund are POSTs; issue, redeem and refund
     * all return JtlVoucherRedeemResponse.
     */
    @GET("pos/jtl-vouchers/status")
    suspend fun getJtlVoucherStatus(): Response<JtlVoucherStatusResponse>

    @POST("pos/jtl-vouchers/lookup")
    suspend fun lookupJtlVoucher(@Body body: JtlVoucherLookupRequest): Response<JtlVoucherLookupResponse>

    @POST("pos/jtl-vouchers/issue")
    suspend fun issueJtlVoucher(@Body body: JtlVoucherIssueRequest): Response<JtlVoucherRedeemResponse>

    @POST("pos/jtl-vouchers/redeem")
    suspend fun redeemJtlVoucher(@Body body: JtlVoucherRedeemRequest): Response<JtlVoucherRedeemResponse>

    @POST("pos/jtl-vouchers/refund")
    suspend fun refundJtlVoucher(@Body body: JtlVoucherRefundRequest): Response<JtlVoucherRedeemResponse>

    /**
     * Reconcile, push and pull are separate POSTs under pos/sync, each with its own request and
     * response pair; images have their own pull route in syncPullImages.
     */
    @POST("pos/sync/reconcile")
    suspend fun syncReconcile(@Body request: SyncReconcileRequest): Response<SyncReconcileResponse>

    @POST("pos/sync/push")
    suspend fun syncPush(@Body request: SyncPushRequest): Response<SyncPushResponse>
    
    @POST("pos/sync/pull")
    suspend fun syncPull(@Body request: SyncPullRequest): Response<SyncPullResponse>
    
    @POST("pos/sync/pull/images")
    suspend fun syncPullImages(@Body request: SyncPullImagesRequest): Response<SyncPullImagesResponse>

    /**
     * Starts a bulk upload; getBulkUploadProgress reads progress separately and sends deviceId
     * only when it is non-null.
     */
    @POST("pos/sync/bulk-upload")
    suspend fun syncBulkUpload(@Body request: BulkUploadRequest): Response<BulkUploadResponse>
    
    @GET("pos/sync/bulk-upload/progress")
    suspend fun getBulkUploadProgress(@Query("deviceId") deviceId: String? = null): Response<BulkUploadProgressResponse>
    
    // ==================== LOYALTY ====================
    
    @POST("pos/loyalty/points/earn")
    suspend fun earnLoyaltyPoints(@Body request: LoyaltyEarnRequest): Response<LoyaltyEarnResponse>
    
    /**
     * Redeem mirrors earn under pos/loyalty/points, each with its own response type.
     */
    @POST("pos/loyalty/points/redeem")
    suspend fun redeemLoyaltyPoints(@Body request: LoyaltyRedeemRequest): Response<LoyaltyRedeemResponse>

    /**
     * GET and PUT on pos/loyalty/program both return LoyaltyProgramApiResponse, so a saved program
     * can be handled like a fetched one.
     */
    @GET("pos/loyalty/program")
    suspend fun getLoyaltyProgram(): Response<LoyaltyProgramApiResponse>

    @PUT("pos/loyalty/program")
    suspend fun saveLoyaltyProgram(@Body request: SaveLoyaltyProgramRequest): Response<LoyaltyProgramApiResponse>

    /**
     * Account creation returns LoyaltyAccountApiResponse, separate from the program types.
     */
    @POST("pos/loyalty/accounts")
    suspend fun createLoyaltyAccount(@Body request: CreateLoyaltyAccountRequest): Response<LoyaltyAccountApiResponse>

    @POST("pos/loyalty/stamps/punch")
    suspend fun punchLoyaltyStamp(@Body request: LoyaltyStampRequest): Response<LoyaltyStampResponse>

    @POST("pos/loyalty/claim-token")
    suspend fun generateLoyaltyClaimToken(@Body request: LoyaltyClaimTokenRequest): Response<LoyaltyClaimTokenResponse>

    /**
     * Sends the loyalty events in one request body, so they are synced in one call rather than one
     * call per event.
     */
    @POST("pos/loyalty/events/sync")
    suspend fun syncLoyaltyEvents(@Body request: LoyaltyEventSyncRequest): Response<LoyaltyEventSyncResponse>
    
    // ==================== REFERRAL ====================
    
    @GET("referral/code")
    suspend fun getReferralCode(): Response<ReferralCodeResponse>
    
    // ==================== DIGITAL RECEIPTS ====================
    
    @POST("digital-receipts")
    suspend fun createDigitalReceipt(@Body request: DigitalReceiptRequest): Response<DigitalReceiptResponse>
    
    // ==================== CLOUD TABLES ====================
    
    @GET("pos/sync/tables")
    suspend fun listCloudTables(): Response<CloudTablesListResponse>
    
    /**
     * Upserts one table; listCloudTables above takes no parameters.
     */
    @POST("pos/sync/tables/upsert")
    suspend fun upsertCloudTable(@Body request: CloudTableUpsertRequest): Response<CloudTableUpsertResponse>
    
    /**
     * Table orders are upserted through pos/sync/orders/upsert, a path outside the tables prefix.
     */
    @POST("pos/sync/orders/upsert")
    suspend fun upsertCloudTableOrder(@Body request: CloudTableOrderUpsertRequest): Response<CloudTableOrderUpsertResponse>
    
    // ==================== SCAN TO ORDER ====================
    
    @GET("scan-to-order/settings")
    suspend fun getScanToOrderSettings(): Response<ScanToOrderSettingsGetResponse>
    
    /**
     * Settings are read with GET and written with POST on the same path, and the two use different
     * response types.
     */
    @POST("scan-to-order/settings")
    suspend fun updateScanToOrderSettings(@Body request: ScanToOrderSettingsRequest): Response<ScanToOrderSettingsResponse>
    
    @POST("scan-to-order/menu/sync")
    suspend fun syncScanToOrderMenu(@Body request: ScanToOrderMenuSyncRequest): Response<ScanToOrderMenuSyncResponse>

    /**
     * productId is a named part typed Long, so it goes through the Retrofit instance's request
     * body converter, while the image part must carry its own form-data name.
     */
    @Multipart
    @POST("scan-to-order/images/upload")
    suspend fun uploadScanToOrderImage(
        @Part image: MultipartBody.Part,
        @Part("productId") productId: Long
    ): Response<ScanToOrderImageUploadResponse>
    
    @POST("scan-to-order/tables/sync")
    suspend fun syncScanToOrderTables(@Body request: ScanToOrderTablesSyncRequest): Response<ScanToOrderTablesSyncResponse>
    
    /**
     * Pending orders are fetched with no filter; acknowledgeScanToOrderOrder and
     * updateScanToOrderOrderStatus address single orders by the orderId path segment.
     */
    @GET("scan-to-order/orders/pending")
    suspend fun getPendingScanToOrderOrders(): Response<ScanToOrderPendingOrdersResponse>
    
    /**
     * PUT with no body; acknowledging needs only the orderId.
     */
    @PUT("scan-to-order/orders/{orderId}/acknowledge")
    suspend fun acknowledgeScanToOrderOrder(@Path("orderId") orderId: String): Response<ScanToOrderAckResponse>
    
    @PUT("scan-to-order/orders/{orderId}/status")
    suspend fun updateScanToOrderOrderStatus(
        @Path("orderId") orderId: String,
        @Body request: ScanToOrderStatusUpdateRequest
    ): Response<ScanToOrderAckResponse>
    
    @POST("scan-to-order/register")
    suspend fun registerScanToOrderDevice(@Body request: ScanToOrderRegisterRequest): Response<ScanToOrderRegisterResponse>

    /**
     * The {sessionId} routes below all address a waiter session by its id in the path.
     */
    @POST("waiter/session")
    suspend fun createWaiterSession(@Body request: CreateWaiterSessionRequest): Response<CreateWaiterSessionResponse>

    /**
     * The session is not named in the path, so pairing relies on WaiterPairRequest and the request
     * context.
     */
    @POST("waiter/pair")
    suspend fun pairWithWaiterSession(@Body request: WaiterPairRequest): Response<WaiterPairResponse>

    /**
     * POST with no body; the token is minted for the session in the path.
     */
    @POST("waiter/session/{sessionId}/tokens")
    suspend fun mintWaiterPairingToken(@Path("sessionId") sessionId: String): Response<MintPairingTokenResponse>

    /**
     * DELETE on the session path closes it and returns WaiterSimpleResponse.
     */
    @DELETE("waiter/session/{sessionId}")
    suspend fun closeWaiterSession(@Path("sessionId") sessionId: String): Response<WaiterSimpleResponse>

    /**
     * Neither parameter is nullable, so both are always sent: fetchWaiterEvents(id) requests
     * after=0&limit=200.
     */
    @GET("waiter/session/{sessionId}/events")
    suspend fun fetchWaiterEvents(
        @Path("sessionId") sessionId: String,
        @Query("after") afterEventId: Long = 0,
        @Query("limit") limit: Int = 200
    ): Response<WaiterEventsResponse>

    /**
     * Posts one event to the session; ackWaiterEvents acknowledges with a separate
     * WaiterAckRequest body.
     */
    @POST("waiter/session/{sessionId}/events")
    suspend fun postWaiterEvent(
        @Path("sessionId") sessionId: String,
        @Body request: WaiterEventPostRequest
    ): Response<WaiterEventPostResponse>

    @POST("waiter/session/{sessionId}/ack")
    suspend fun ackWaiterEvents(
        @Path("sessionId") sessionId: String,
        @Body request: WaiterAckRequest
    ): Response<WaiterSimpleResponse>

    /**
     * Reads session info by id without a body.
     */
    @GET("waiter/session/{sessionId}")
    suspend fun getWaiterSession(@Path("sessionId") sessionId: String): Response<WaiterSessionInfoResponse>
    
    @POST("reservation/settings")
    suspend fun syncReservationSettings(@Body request: ReservationSettingsSyncRequest): Response<ReservationSettingsSyncResponse>
    
    /**
     * Reservation settings and tables go to separate reservation/ routes, each with its own
     * response type.
     */
    @POST("reservation/tables/sync")
    suspend fun syncReservationTables(@Body request: ReservationTablesSyncRequest): Response<ReservationTablesSyncResponse>
    
    // ==================== WAREHOUSE ====================
    
    @GET("warehouses/status")
    suspend fun getWarehouseStatus(@Query("warehouseId") warehouseId: String? = null): Response<WarehouseStatusResponse>
    
    /**
     * isActive defaults to the string "1" rather than null, so every call filters with isActive=1
     * unless the caller passes another value, or null to drop it. limit and withOccupancy stay out
     * of the query while null, so getStorageLocations() requests storage-locations?isActive=1.
     */
    @GET("storage-locations")
    suspend fun getStorageLocations(
        @Query("warehouseId") warehouseId: String? = null,
        @Query("search") search: String? = null,
        @Query("isActive") isActive: String? = "1",
        @Query("limit") limit: Int? = null,
        @Query("withOccupancy") withOccupancy: String? = null
    ): Response<StorageLocationListResponse>

    // ==================== ARTICLE INFO (MDE) ====================

    @GET("mde/article-info/{barcode}")
    suspend fun getMdeArticleInfo(
        @Path("barcode") barcode: String,
        @Query("warehouseId") warehouseId: String? = null
    ): Response<MdeArticleInfoResponse>

    // Look up by article id instead of barcode.
    @GET("mde/article-info/by-id/{articleId}")
    suspend fun getMdeArticleInfoById(
        @Path("articleId") articleId: String,
        @Query("warehouseId") warehouseId: String? = null
    ): Response<MdeArticleInfoResponse>

    /**
     * Looks up by barcode under mde/article/by-barcode and returns MdeArticleLookupResponse, a
     * different type from the two article-info routes above; the barcode is one encoded path
     * segment.
     */
    @GET("mde/article/by-barcode/{barcode}")
    suspend fun mdeLookupArticleByBarcode(
        @Path("barcode") barcode: String,
        @Query("warehouseId") warehouseId: String? = null
    ): Response<MdeArticleLookupResponse>

    /**
     * warehouseId is optional and omitted when null.
     */
    @GET("mde/dashboard")
    suspend fun getMdeDashboard(
        @Query("warehouseId") warehouseId: String? = null
    ): Response<MdeDashboardResponse>

    // ==================== PACKAGING ====================

    @GET("mde/article-info/packaging-presets")
    suspend fun getMdePackagingPresets(): Response<MdePackagingPresetResponse>

    /**
     * Creating a unit is scoped to the article in the path, while update and delete address the
     * unit directly by unitId.
     */
    @POST("mde/article-info/{articleId}/packaging-units")
    suspend fun createMdePackagingUnit(
        @Path("articleId") articleId: String,
        @Body request: MdePackagingUnitRequest
    ): Response<MdePackagingUnitResponse>

    /**
     * Update reuses MdePackagingUnitRequest and MdePackagingUnitResponse, the same pair as create.
     */
    @PUT("mde/article-info/packaging-units/{unitId}")
    suspend fun updateMdePackagingUnit(
        @Path("unitId") unitId: String,
        @Body request: MdePackagingUnitRequest
    ): Response<MdePackagingUnitResponse>

    /**
     * DELETE also answers with MdePackagingUnitResponse, so all three unit calls can be handled
     * alike.
     */
    @DELETE("mde/article-info/packaging-units/{unitId}")
    suspend fun deleteMdePackagingUnit(
        @Path("unitId") unitId: String
    ): Response<MdePackagingUnitResponse>

    // ==================== ARTICLE IMAGES ====================

    @Multipart
    @POST("mde/article-info/{articleId}/image")
    suspend fun uploadMdeArticleImage(
        @Path("articleId") articleId: String,
        @Part image: MultipartBody.Part
    ): Response<MdeSimpleResponse>

    /**
     * Image delete and set-primary address the image by imageId only, while upload needs the
     * articleId path.
     */
    @DELETE("mde/article-info/images/{imageId}")
    suspend fun deleteMdeArticleImage(
        @Path("imageId") imageId: String
    ): Response<MdeSimpleResponse>

    /**
     * POST with no body; selecting the primary image needs only its id.
     */
    @POST("mde/article-info/images/{imageId}/primary")
    suspend fun setMdeArticleImagePrimary(
        @Path("imageId") imageId: String
    ): Response<MdeSimpleResponse>

    // ==================== ARTICLE EAN (MDE) ====================

    @PUT("mde/article-info/{articleId}/ean")
    suspend fun updateMdeArticleEan(
        @Path("articleId") articleId: String,
        @Body request: MdeEanUpdateRequest
    ): Response<MdeEanUpdateResponse>

    @PUT("mde/article-info/{articleId}/ean-not-required")
    suspend fun setMdeArticleEanNotRequired(
        @Path("articleId") articleId: String,
        @Body request: MdeEanNotRequiredRequest
    ): Response<MdeEanNotRequiredResponse>

    /**
     * Packaging units reuse MdeEanUpdateRequest and MdeEanUpdateResponse from the article EAN
     * route.
     */
    @PUT("mde/article-info/packaging-units/{unitId}/ean")
    suspend fun updateMdePackagingEan(
        @Path("unitId") unitId: String,
        @Body request: MdeEanUpdateRequest
    ): Response<MdeEanUpdateResponse>

    // ==================== MULTI EAN ====================

    @POST("mde/article-info/{articleId}/eans")
    suspend fun addMdeArticleEan(
        @Path("articleId") articleId: String,
        @Body request: MdeEanUpdateRequest
    ): Response<MdeEanListResponse>

    /**
     * Additional EANs are addressed by eanId; add, update, delete and set-primary all return
     * MdeEanListResponse.
     */
    @PUT("mde/article-info/eans/{eanId}")
    suspend fun updateMdeAdditionalEan(
        @Path("eanId") eanId: String,
        @Body request: MdeEanUpdateRequest
    ): Response<MdeEanListResponse>

    @DELETE("mde/article-info/eans/{eanId}")
    suspend fun deleteMdeAdditionalEan(
        @Path("eanId") eanId: String
    ): Response<MdeEanListResponse>

    @POST("mde/article-info/eans/{eanId}/set-primary")
    suspend fun setMdePrimaryEan(
        @Path("eanId") eanId: String
    ): Response<MdeEanListResponse>

    // ==================== PICKLISTS ====================

    @GET("mde/pick-lists")
    suspend fun getMdePickLists(
        @Query("warehouseId") warehouseId: String? = null
    ): Response<MdePickListListResponse>

    /**
     * Create takes only a body, while the {id} routes that follow address a list by id.
     */
    @POST("mde/pick-lists")
    suspend fun createMdePickList(
        @Body request: MdeCreatePickListRequest
    ): Response<MdeCreatePickListResponse>

    @GET("mde/pick-lists/{id}/items")
    suspend fun getMdePickListItems(
        @Path("id") pickListId: String,
        @Query("warehouseId") warehouseId: String? = null
    ): Response<MdePickItemsResponse>

    /**
     * start, pick-item and complete are separate POSTs on the same list id; start and complete
     * carry no body.
     */
    @POST("mde/pick-lists/{id}/start")
    suspend fun startMdePickList(
        @Path("id") pickListId: String
    ): Response<MdeSimpleResponse>

    @POST("mde/pick-lists/{id}/pick-item")
    suspend fun pickMdeItem(
        @Path("id") pickListId: String,
        @Body request: MdePickItemRequest
    ): Response<MdeSimpleResponse>

    @POST("mde/pick-lists/{id}/complete")
    suspend fun completeMdePickList(
        @Path("id") pickListId: String
    ): Response<MdeSimpleResponse>

    /**
     * Reports a location as empty with MdeLocationEmptyRequest; picking lists and pack orders use
     * the same request and response types on their own location-empty routes.
     */
    @POST("mde/pick-lists/{id}/location-empty")
    suspend fun pickLocationEmpty(
        @Path("id") pickListId: String,
        @Body request: MdeLocationEmptyRequest
    ): Response<MdeLocationEmptyResponse>

    // ==================== WAVES ====================

    @GET("mde/waves")
    suspend fun getMdeWaves(
        @Query("warehouseId") warehouseId: String? = null
    ): Response<MdeWaveListResponse>

    /**
     * Waves follow the pick-list pattern of create, items, start, pick-item and complete, but
     * pick-item and complete have wave-specific response types.
     */
    @POST("mde/waves")
    suspend fun createMdeWave(
        @Body request: MdeCreateWaveRequest
    ): Response<MdeCreateWaveResponse>

    @GET("mde/waves/{id}/items")
    suspend fun getMdeWaveItems(
        @Path("id") waveId: String,
        @Query("warehouseId") warehouseId: String? = null
    ): Response<MdeWaveItemsResponse>

    @POST("mde/waves/{id}/start")
    suspend fun startMdeWave(
        @Path("id") waveId: String
    ): Response<MdeSimpleResponse>

    /**
     * Uses MdeWavePickRequest rather than the MdePickItemRequest used by pick lists.
     */
    @POST("mde/waves/{id}/pick-item")
    suspend fun pickMdeWaveItem(
        @Path("id") waveId: String,
        @Body request: MdeWavePickRequest
    ): Response<MdeWavePickResponse>

    @POST("mde/waves/{id}/complete")
    suspend fun completeMdeWave(
        @Path("id") waveId: String
    ): Response<MdeWaveCompleteResponse>

    // ==================== PICKING ====================

    @GET("mde/pickable-orders")
    suspend fun getMdePickableOrders(
        @Query("warehouseId") warehouseId: String? = null
    ): Response<MdePickableOrdersResponse>

    /**
     * The picking/lists routes mirror the pick-lists ones and reuse their request and response
     * types.
     */
    @GET("mde/picking/lists")
    suspend fun getPickingLists(
        @Query("warehouseId") warehouseId: String? = null
    ): Response<MdePickingListsResponse>

    /**
     * Creating a picking list takes MdeCreateWaveRequest and returns MdeCreateWaveResponse, the
     * same pair as createMdeWave.
     */
    @POST("mde/picking/lists")
    suspend fun createPickingList(
        @Body request: MdeCreateWaveRequest
    ): Response<MdeCreateWaveResponse>

    @GET("mde/picking/lists/{id}/items")
    suspend fun getPickingListItems(
        @Path("id") listId: String,
        @Query("warehouseId") warehouseId: String? = null
    ): Response<MdePickItemsResponse>

    @POST("mde/picking/lists/{id}/start")
    suspend fun startPickingList(
        @Path("id") listId: String
    ): Response<MdeSimpleResponse>

    /**
     * Uses MdePickItemRequest, the same body as pickMdeItem.
     */
    @POST("mde/picking/lists/{id}/pick-item")
    suspend fun pickPickingListItem(
        @Path("id") listId: String,
        @Body request: MdePickItemRequest
    ): Response<MdeSimpleResponse>

    @POST("mde/picking/lists/{id}/complete")
    suspend fun completePickingList(
        @Path("id") listId: String
    ): Response<MdeSimpleResponse>

    @POST("mde/picking/lists/{id}/location-empty")
    suspend fun pickingListLocationEmpty(
        @Path("id") listId: String,
        @Body request: MdeLocationEmptyRequest
    ): Response<MdeLocationEmptyResponse>

    @GET("mde/picking/templates")
    suspend fun getPickingTemplates(
        @Query("warehouseId") warehouseId: String? = null
    ): Response<MdePicklistTemplatesResponse>

    // ==================== PACKING ====================

    @GET("mde/pack/orders")
    suspend fun getMdePackOrders(
        @Query("warehouseId") warehouseId: String? = null,
        @Query("mode") mode: String? = null,
        @Query("shippingMethodIds") shippingMethodIds: String? = null,
        @Query("carrierType") carrierType: String? = null,
        @Query("channel") channel: String? = null,
        @Query("search") search: String? = null
    ): Response<MdePackOrderListResponse>

    /**
     * takeover is nullable and omitted when null; when set it is sent as true or false. The order
     * list above drops each of its six filters that is null.
     */
    @GET("mde/pack/orders/{id}/items")
    suspend fun getMdePackItems(
        @Path("id") orderId: String,
        @Query("warehouseId") warehouseId: String? = null,
        @Query("takeover") takeover: Boolean? = null
    ): Response<MdePackItemsResponse>

    /**
     * Scan booking and its revert share the MdePackScanRequest body and MdePackScanResponse
     * result, so reverting sends the same kind of payload under scan-booking/revert.
     */
    @POST("mde/pack/orders/{id}/scan-booking")
    suspend fun packScanBooking(
        @Path("id") orderId: String,
        @Body request: MdePackScanRequest
    ): Response<MdePackScanResponse>

    @POST("mde/pack/orders/{id}/scan-booking/revert")
    suspend fun packScanRevert(
        @Path("id") orderId: String,
        @Body request: MdePackScanRequest
    ): Response<MdePackScanResponse>

    @POST("mde/pack/orders/{id}/release")
    suspend fun packReleaseOrder(
        @Path("id") orderId: String,
        @Body request: MdeReleaseRequest
    ): Response<MdeSimpleResponse>

    @POST("mde/pack/orders/{id}/location-empty")
    suspend fun packLocationEmpty(
        @Path("id") orderId: String,
        @Body request: MdeLocationEmptyRequest
    ): Response<MdeLocationEmptyResponse>

    /**
     * Sets a shortfall with MdeShortfallRequest; packShortfallReasons lists the reasons
     * separately.
     */
    @POST("mde/pack/orders/{id}/shortfall")
    suspend fun packSetShortfall(
        @Path("id") orderId: String,
        @Body request: MdeShortfallRequest
    ): Response<MdeShortfallResponse>

    @GET("mde/pack/shortfall-reasons")
    suspend fun packShortfallReasons(): Response<MdeShortfallReasonsResponse>

    @GET("mde/pack/filter-options")
    suspend fun getMdePackFilterOptions(): Response<MdePackFilterOptionsResponse>

    @GET("mde/pack/carriers")
    suspend fun getMdePackCarriers(): Response<MdePackCarriersResponse>

    @POST("mde/pack/orders/{id}/stock-correction")
    suspend fun packStockCorrection(
        @Path("id") orderId: String,
        @Body request: MdeStockCorrectionRequest
    ): Response<MdeStockCorrectionResponse>

    /**
     * Completes packing for the order with an MdePackCompleteRequest body.
     */
    @POST("mde/pack/orders/{id}/complete")
    suspend fun completeMdePack(
        @Path("id") orderId: String,
        @Body request: MdePackCompleteRequest
    ): Response<MdePackCompleteResponse>

    // ==================== MULTI-PARCEL ====================

    @GET("mde/pack/orders/{id}/packages")
    suspend fun getMdePackPackages(
        @Path("id") orderId: String
    ): Response<MdePackPackagesResponse>

    /**
     * Adds a package and returns the full MdePackPackagesResponse, as delete and merge do.
     */
    @POST("mde/pack/orders/{id}/packages")
    suspend fun addMdePackPackage(
        @Path("id") orderId: String,
        @Body request: MdePackAddPackageRequest
    ): Response<MdePackPackagesResponse>

    /**
     * index is an Int path segment written via toString, so package 2 of order A1 becomes
     * mde/pack/orders/A1/packages/2.
     */
    @DELETE("mde/pack/orders/{id}/packages/{index}")
    suspend fun deleteMdePackPackage(
        @Path("id") orderId: String,
        @Path("index") index: Int
    ): Response<MdePackPackagesResponse>

    /**
     * Merge needs both the index path segment and an MdePackMergeRequest body.
     */
    @POST("mde/pack/orders/{id}/packages/{index}/merge")
    suspend fun mergeMdePackPackage(
        @Path("id") orderId: String,
        @Path("index") index: Int,
        @Body body: MdePackMergeRequest
    ): Response<MdePackPackagesResponse>

    /**
     * The photo is sent in an MdePackPhotoRequest body, not as a multipart part, unlike the image
     * uploads elsewhere in this interface.
     */
    @POST("mde/pack/orders/{id}/packages/{index}/photo")
    suspend fun uploadMdePackPackagePhoto(
        @Path("id") orderId: String,
        @Path("index") index: Int,
        @Body request: MdePackPhotoRequest
    ): Response<MdePackPhotoResponse>

    /**
     * Returns the label as MdePackLabelResponse through the converter, not as a raw stream.
     */
    @GET("mde/pack/orders/{id}/packages/{index}/label")
    suspend fun getMdePackPackageLabel(
        @Path("id") orderId: String,
        @Path("index") index: Int
    ): Response<MdePackLabelResponse>

    // ==================== SUPPORT ====================

    @GET("public/auth/support/tickets")
    suspend fun getTickets(@Query("status") status: String? = null): Response<SupportTicketsResponse>

    /**
     * Support routes sit under public/auth/support; the ticket list above sends status only when
     * it is non-null.
     */
    @GET("public/auth/support/tickets/{id}")
    suspend fun getTicketDetail(@Path("id") ticketId: String): Response<TicketDetailApiResponse>

    @POST("public/auth/support/tickets/{id}/reply")
    suspend fun replyToTicket(
        @Path("id") ticketId: String,
        @Body request: TicketReplyApiRequest
    ): Response<TicketReplyApiResponse>

    @POST("public/auth/support/tickets")
    suspend fun createSupportTicket(
        @Body request: CreateSupportTicketApiRequest
    ): Response<CreateSupportTicketApiResponse>

    /**
     * Returns an AttachmentDownloadApiResponse through the converter rather than streaming bytes.
     */
    @GET("public/auth/support/attachments/{id}/download")
    suspend fun getAttachmentDownloadUrl(
        @Path("id") attachmentId: String
    ): Response<AttachmentDownloadApiResponse>

    /**
     * messageId defaults to null and Retrofit skips null parts, so without it the upload carries
     * only the file part.
     */
    @Multipart
    @POST("public/auth/support/tickets/{id}/attachments")
    suspend fun uploadTicketAttachment(
        @Path("id") ticketId: String,
        @Part file: MultipartBody.Part,
        @Part("messageId") messageId: RequestBody? = null
    ): Response<AttachmentUploadApiResponse>

    // ==================== APPOINTMENT SETTINGS ====================

    @GET("appointments/settings")
    suspend fun getAppointmentSettings(): Response<AppointmentSettingsResponse>

    @PUT("appointments/settings")
    suspend fun saveAppointmentSettings(@Body request: Map<String, @JvmSuppressWildcards Any>): Response<SaveAppointmentSettingsResponse>

    /**
     * The slug is a single path segment, so Retrofit encodes any '/' in it.
     */
    @GET("public/booking/check-slug/{slug}")
    suspend fun checkSlugAvailability(@Path("slug") slug: String): Response<SlugCheckResponse>

    // ==================== APPOINTMENTS SYNC ====================

    @POST("appointments/sync")
    suspend fun syncAppointments(@Body request: AppointmentSyncRequest): Response<AppointmentSyncResponse>

    @POST("appointments/cancel-notify")
    suspend fun cancelAppointmentNotify(@Body request: Map<String, @JvmSuppressWildcards Any>): Response<WaWiSimpleResponse>

    // ==================== VIEW CONFIG ====================

    @GET("view-config/{module}")
    suspend fun getViewConfig(@Path("module") module: String): Response<ViewConfigResponse>

    /**
     * Same path as getViewConfig, so the module string names the configuration for both reading
     * and saving.
     */
    @POST("view-config/{module}")
    suspend fun saveViewConfig(@Path("module") module: String, @Body request: ViewConfigSaveRequest): Response<ViewConfigSaveResponse>

    // ==================== APP SETTINGS CATEGORIES ====================

    @GET("settings/{category}")
    suspend fun getTenantSettings(@Path("category") category: String): Response<TenantSettingsResponse>

    // ==================== LIEFERBONS (MDE) ====================

    @GET("mde/supplier-orders")
    suspend fun listMdeSupplierOrders(
        @Query("warehouseId") warehouseId: String? = null
    ): Response<SupplierOrderListResponse>

    /**
     * q is required for the lookup, unlike the optional warehouseId of the list above.
     */
    @GET("mde/supplier-orders/lookup")
    suspend fun mdeLookupSupplierOrder(
        @Query("q") query: String
    ): Response<SupplierOrderLookupResponse>

    @GET("mde/supplier-orders/{id}")
    suspend fun mdeGetSupplierOrder(
        @Path("id") id: String
    ): Response<SupplierOrderDetailResponse>

    /**
     * Receiving is a POST on the order id with a SupplierOrderReceiveRequest body.
     */
    @POST("mde/supplier-orders/{id}/receive")
    suspend fun mdeReceiveSupplierOrder(
        @Path("id") id: String,
        @Body request: SupplierOrderReceiveRequest
    ): Response<SupplierOrderReceiveResponse>

    // ==================== RETOUREN (MDE) ====================

    @GET("mde/returns/lookup")
    suspend fun mdeLookupReturn(
        @Query("q") query: String,
        @Query("warehouseId") warehouseId: String? = null
    ): Response<MdeReturnLookupResponse>

    @GET("mde/returns/{id}")
    suspend fun mdeGetReturn(
        @Path("id") id: String
    ): Response<MdeReturnDetailResponse>

    /**
     * Return photos go in a request body rather than as multipart parts.
     */
    @POST("mde/returns/{id}/photo")
    suspend fun mdeUploadReturnPhoto(
        @Path("id") id: String,
        @Body request: MdeReturnPhotoRequest
    ): Response<MdeReturnPhotoResponse>

    @POST("mde/returns/{id}/receive")
    suspend fun mdeReceiveReturn(
        @Path("id") id: String,
        @Body request: MdeReturnReceiveRequest
    ): Response<MdeReturnSimpleResponse>

    /**
     * Completing a return needs only its id and sends no body.
     */
    @POST("mde/returns/{id}/complete")
    suspend fun mdeCompleteReturn(
        @Path("id") id: String
    ): Response<MdeReturnSimpleResponse>

    // ==================== MDE Wareneingang (create receipts) ====================

    @GET("mde/warehouses")
    suspend fun listMdeWarehouses(): Response<MdeWarehouseListResponse>

    /**
     * limit defaults to 20 and is always sent, since it is non-null.
     */
    @GET("mde/receipts")
    suspend fun listMdeReceipts(
        @Query("limit") limit: Int = 20
    ): Response<MdeReceiptListResponse>

    @POST("mde/receipts")
    suspend fun createMdeReceipt(
        @Body request: MdeReceiptCreateRequest
    ): Response<MdeReceiptCreateResponse>

    // ==================== MDE Stocktake (Inventur) ====================

    @GET("mde/stocktakes")
    suspend fun listMdeStocktakes(
        @Query("limit") limit: Int = 20
    ): Response<MdeStocktakeListResponse>

    /**
     * Open stocktakes take an optional warehouseId filter, while the general list above only takes
     * limit.
     */
    @GET("mde/stocktakes/open")
    suspend fun listOpenStocktakes(
        @Query("warehouseId") warehouseId: String? = null
    ): Response<OpenStocktakeListResponse>

    @POST("mde/stocktakes")
    suspend fun createMdeStocktake(
        @Body request: MdeStocktakeCreateRequest
    ): Response<MdeStocktakeCreateResponse>

    /**
     * start, count and complete work on one stocktake id; start and complete send no body.
     */
    @POST("mde/stocktakes/{id}/start")
    suspend fun startStocktake(
        @Path("id") stocktakeId: String
    ): Response<StocktakeStatusResponse>

    @GET("mde/stocktakes/{id}/items")
    suspend fun getStocktakeItems(
        @Path("id") stocktakeId: String
    ): Response<StocktakeItemListResponse>

    /**
     * Counts are posted as a StocktakeCountRequest body for the stocktake in the path.
     */
    @POST("mde/stocktakes/{id}/count")
    suspend fun countStocktakeItems(
        @Path("id") stocktakeId: String,
        @Body request: StocktakeCountRequest
    ): Response<StocktakeCountResponse>

    @POST("mde/stocktakes/{id}/complete")
    suspend fun completeStocktake(
        @Path("id") stocktakeId: String
    ): Response<StocktakeCompleteResponse>

    // ==================== MDE Warenausgang ====================

    @POST("mde/transfers")
    suspend fun createMdeTransfer(
        @Body request: MdeTransferCreateRequest
    ): Response<MdeTransferCreateResponse>

    @GET("mde/transfers")
    suspend fun listMdeTransfers(
        @Query("limit") limit: Int = 20
    ): Response<MdeTransferListResponse>

    /**
     * Corrections are listed with limit 20 by default and created by POST on the same path.
     */
    @GET("mde/corrections")
    suspend fun listMdeCorrections(
        @Query("limit") limit: Int = 20
    ): Response<MdeCorrectionListResponse>

    @POST("mde/corrections")
    suspend fun createMdeCorrection(
        @Body request: MdeCorrectionCreateRequest
    ): Response<MdeCorrectionCreateResponse>

    // ==================== MDE Stock Count (direct booking) ====================

    @GET("mde/stock-count/location")
    suspend fun mdeStockCountLocation(
        @Query("warehouseId") warehouseId: String,
        @Query("code") code: String
    ): Response<StockCountLocationResponse>

    /**
     * Books a stock count from the body alone; the location lookup above requires both warehouseId
     * and code, neither nullable.
     */
    @POST("mde/stock-count")
    suspend fun mdeStockCountBook(@Body request: StockCountBookRequest): Response<StockCountBookResponse>

    // ==================== BISprint ====================

    @GET("bisprint/status")
    suspend fun getBISPrintStatus(): Response<BISPrintStatusResponse>

    @GET("bisprint/printers")
    suspend fun getBISPrintPrinters(): Response<BISPrintPrintersResponse>

    // ==================== BISprint Remote-Print ====================

    @POST("bisprint/tokens")
    suspend fun createBISPrintToken(
        @Body request: BISPrintCreateTokenRequest
    ): Response<BISPrintCreateTokenResponse>

    /**
     * Tokens are created by POST and listed by GET on bisprint/tokens; revokeBISPrintToken deletes
     * one by id.
     */
    @GET("bisprint/tokens")
    suspend fun getBISPrintTokens(): Response<BISPrintTokensResponse>

    @DELETE("bisprint/tokens/{id}")
    suspend fun revokeBISPrintToken(@Path("id") tokenId: String): Response<BISPrintGenericResponse>

    /**
     * Submits one raw print job as a BISPrintRawJobRequest body.
     */
    @POST("bisprint/print/raw")
    suspend fun createBISPrintJob(
        @Body job: BISPrintRawJobRequest
    ): Response<BISPrintJobResponse>

    // ==================== CUSTOMER PRICE-CHECK ====================

    @POST("pos/customer-checkin")
    suspend fun createCustomerPriceCheckin(
        @Body body: CustomerCheckinRequest,
    ): Response<CustomerCheckinResponse>

    /**
     * Response<Unit> makes Retrofit discard the body, so success is judged only from the status
     * code.
     */
    @POST("pos/customer-checkin/close-session")
    suspend fun closeCustomerPriceCheckins(
        @Body body: CustomerCheckinCloseRequest,
    ): Response<Unit>
}
