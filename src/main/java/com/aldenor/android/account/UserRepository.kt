/*
 * Keeps the signed-in account id in a private key-value storage and loads users for the rest of
 * the app. fetchUser answers from the user's live data, then the database, then the account API,
 * in that order. fetchMyInfo writes fetched users to the database and to the user's live data.
 * LiveDataCache entries are keyed "user_" plus the id, and setLoginUserId and getLoginUserId point
 * the entry for the current id at AccountManager.currentUserState. Results of fetchUser arrive
 * through the returned Request, not as a return value.
 */
package com.aldenor.android.account

import android.content.Context
import com.aldenor.android.common.AppContextHolder
import com.aldenor.android.common.LiveDataCache
import com.aldenor.android.common.arch.Request
import com.aldenor.android.common.kv.KVStorages
import com.aldenor.android.common.kv.Storage
import com.aldenor.android.common.net.ApiFactory
import com.aldenor.android.common.net.LavaException
import com.aldenor.android.common.thread.ThreadPools
import com.aldenor.android.db.LavaDatabase
import com.aldenor.android.db.User
import io.reactivex.k
import io.reactivex.q

object UserRepository {
  private val accountApiService: AccountApiService =
    ApiFactory.create(AccountApiService::class.java)

  /**
   * Opened on first use rather than when the object is created.
   */
  private val db: LavaDatabase by lazy {
    LavaDatabase.getDatabase(AppContextHolder.getContext())
  }

  private val kvStorage: Storage by lazy {
    KVStorages.openStorage("account_share_preference", Context.MODE_PRIVATE)
  }

  fun setLoginUserId(accountId: Long) {
    // Read the previous id before overwriting it so its cached entry can be evicted; 0 means none
    // stored.
    val oldId = kvStorage.get("user_account_login_uid", "0".toLong())
    kvStorage.put("user_account_login_uid", accountId)
    // Removing before the put matters when oldId equals accountId: the entry is then put back at
    // once.
    LiveDataCache.remove("user_" + oldId)

    val newUserLiveData = AccountManager.currentUserState
    LiveDataCache.put("user_" + accountId, newUserLiveData)
  }

  fun getLoginUserId(): String {
    // The stored Long is returned as a string, so a missing id yields "0".
    val userId = kvStorage.get("user_account_login_uid", "0".toLong()).toString()
    // Every read puts the current-user state back into the cache under that id, even when the id
    // is "0".
    LiveDataCache.put("user_" + userId,
        AccountManager.currentUserState)
    return userId
  }

  fun fetchUser(userId: String, forceUpdate: Boolean): Request<User> {
    val userDao = db.userDao()

    // Used as an identity sentinel: the default emitted when the database has no row, tested with
    // ===.
    val emptyUser = User()
    emptyUser.userId = userId
    val liveData = LiveDataCache.getUserLiveData(userId)
    // Put back so later callers share the same live data instance.
    LiveDataCache.putUserLiveData(userId, liveData)
    val cachedValue = liveData.value
    // With no value in the live data the database is asked; a query that completes empty or fails
    // gives emptyUser instead.
    val cachedUser: k<out User?> = if (cachedValue == null) {
      userDao.observeUser(userId)
        .defaultIfEmpty(emptyUser).onErrorReturnItem(emptyUser)
    } else {
      k.just(cachedValue)
    }

    val request = Request<User>()
    // Example: the database returns a stored row and forceUpdate is false, so that row is posted
    // without a network call, because a row from the database is never === emptyUser.
    val job = cachedUser.flatMapObservable { cache ->
      if (cache === emptyUser || forceUpdate) {
        fetchMyInfo(userId)
      } else {
        q.just(cache)
      }
    }.subscribeOn(ThreadPools.limitScheduler).subscribe({
      request.postSuccess(it)
    }, {
      // Error code 100001 is answered by signing up, storing the new id, then fetching info again.
      if (it is LavaException && it.error.code == 100001) {
        // 注册并拉取信息
        accountApiService.signUp(userId).flatMap { response ->
          val createdUserId = response.createdUserId
          UserRepository.setLoginUserId(createdUserId)
          // Info is still fetched for the original userId, not createdUserId.
          fetchMyInfo(userId)
        }.subscribeOn(ThreadPools.limitScheduler).subscribe({
          request.postSuccess(it)
        }, {
          request.postException(null, it)
        })
      } else {
        request.postException(null, it)
      }
    })
    // Hands the subscription to the request.
    request.logDisposable(job)
    return request
  }

  fun fetchMyInfo(userId: String): q<User> {
    val userDao = db.userDao()
    val liveUser = LiveDataCache.getUserLiveData(userId)
    return accountApiService.getMyInfo(userId)
      .map { response ->
        val user = liveUser.value ?: response.user.getData()
        // The update goes onto the live data's user when there is one, otherwise onto a user built
        // from the response.
        user.updateFromUserInfo(response.user)
        user.userId = userId
        user.applyStats(response.userStats)

        // Persist before publishing so the database and live data agree.
        userDao.insert(user)
        liveUser.a(user)
        user
      }
      .subscribeOn(ThreadPools.limitScheduler)
  }
}
