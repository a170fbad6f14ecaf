/*
 * Keeps a model of two shared resources, the screen (ID 1) and audio (ID 2), updates it from
 * incoming transfer items and turns it into resource lists for the publish callback. initialize
 * and change apply updates and bump revision counters. claim reads the model under the lock,
 * publishes outside it, then checks the revisions again before taking the screen back. requestUi
 * runs claims on one daemon scheduler thread, making up to three attempts; currentRequest lets
 * cancelUi or a newer request stop older attempts. The screen observer hears about every change of
 * screen state.
 */
package io.github.lantevik.cardeck.airplay

import java.util.concurrent.ScheduledFuture
import java.util.concurrent.ScheduledThreadPoolExecutor
import java.util.concurrent.TimeUnit

class CarPlayModes(private val publish: (List<Map<String, Long>>) -> Boolean) {
  /**
   * A null id is allowed, and borrows with a null id are always added, never matched as
   * duplicates.
   */
  private data class Borrow(val id: String?, val constraint: Int?)

  /**
   * One thread runs the attempts one after another; removeOnCancelPolicy drops cancelled attempts
   * from the queue.
   */
  private val requests = ScheduledThreadPoolExecutor(1) { task ->
    Thread(task, "carplay-screen-request").apply { isDaemon = true }
  }.apply { removeOnCancelPolicy = true }

  private class Resource(val id: Long) {
    var owner = 1L; var constraint: Int? = null; val borrowers = mutableListOf<Borrow>()
    /**
     * The phone owns the screen only when it is the permanent owner and no borrow is open.
     */
    val phoneOwns get() = owner == 1L && borrowers.isEmpty()
    /**
     * While any borrow is open the entity reads 2; for example owner 1 with one borrower describes
     * entity 2, permanentEntity 1.
     */
    fun describe() = mapOf("resourceID" to id, "entity" to if (borrowers.isEmpty()) owner else 2L, "permanentEntity" to owner)

    fun update(item: Map<*, *>) {
      val borrow = item["borrowID"]?.toString()
      // Type 1 gives the resource to entity 2, type 2 returns it to 1 and clears all borrows, 3
      // adds a borrow, 4 removes one, and a missing type sets fields directly; any other value
      // changes nothing.
      when ((item["transferType"] as? Number)?.toInt()) {
        1 -> {
          owner = 2L
          constraint = (item["takeConstraint"] as? Number)?.toInt()
        }
        2 -> {
          owner = 1L
          constraint = null
          borrowers.clear()
        }
        // A borrow whose id is already listed is not added twice.
        3 -> if (borrow == null || borrowers.none { it.id == borrow }) borrowers.add(Borrow(borrow, (item["unborrowConstraint"] as? Number)?.toInt()))
        // Removes only the latest borrow with that id; with no match nothing happens.
        4 -> borrowers.indexOfLast { it.id == borrow }.takeIf { it >= 0 }?.let(borrowers::removeAt)
        null -> {
          (item["permanentEntity"] as? Number)?.toLong()?.takeIf { it == 1L || it == 2L }?.let { owner = it }
          (item["takeConstraint"] as? Number)?.toInt()?.let { constraint = it }
        }
      }
    }
  }

  private var screen = Resource(1L)
  private var screenObserver: ((String, Boolean, Boolean) -> Unit)? = null
  private var screenRevision = 0L
  private var audio = Resource(2L)
  private var revision = 0L
  private var currentRequest = 0L
  private var scheduled: ScheduledFuture<*>? = null

  private fun update(params: Map<*, *>?) {
    (params?.get("resources") as? List<*>).orEmpty().mapNotNull { it as? Map<*, *> }.forEach { item ->
      when ((item["resourceID"] as? Number)?.toInt()) {
        1 -> {
          val before = screen.phoneOwns
          screen.update(item)
          // screenRevision moves only when phone ownership flips, so screen-only claims ignore
          // changes that leave ownership alone.
          if (before != screen.phoneOwns) screenRevision++
        }
        2 -> audio.update(item)
      }
    }
  }

  @Synchronized
  fun initialize(params: Map<*, *>?) {
    // Bumping both counters makes any claim still in flight end as CHANGED.
    revision++
    screenRevision++
    screen = Resource(1L)
    audio = Resource(2L)
    update(params)
    notifyScreen(false)
  }

  private fun notifyScreen(returnedToPhone: Boolean) {
    screenObserver?.invoke(screenState(), screen.phoneOwns, returnedToPhone)
  }

  @Synchronized
  fun observeScreen(observer: (String, Boolean, Boolean) -> Unit) {
    screenObserver = observer
    notifyScreen(false)
  }

  @Synchronized
  fun screenState() = "screenOwner=${if (screen.phoneOwns) "phone" else "car"} " +
    "permanentEntity=${screen.owner} borrowers=${screen.borrowers.size} " +
    "takeConstraint=${screen.constraint ?: "none"} " +
    "unborrowConstraint=${screen.borrowers.mapNotNull { it.constraint }.maxOrNull() ?: "none"}"

  private data class PreparedClaim(val changeRevision: Long, val alreadyOwned: Boolean, val constraintAllows: Boolean, val announcement: List<Map<String, Long>>)

  data class Change(val resources: List<Map<String, Long>>, val screenReturned: Boolean)

  private fun resources(): List<Map<String, Long>> = listOf(screen.describe(), audio.describe())

  /**
   * The list is built under the lock, but publish runs outside it.
   */
  fun announce() = publish(synchronized(this) { resources() })

  @Synchronized
  fun change(params: Map<*, *>?): Change {
    revision++
    val wasPhone = screen.phoneOwns
    update(params)
    // True only when this call moved the screen from the car to the phone.
    val returnedToPhone = !wasPhone && screen.phoneOwns
    notifyScreen(returnedToPhone)
    return Change(resources(), returnedToPhone)
  }

  fun requestScreen(fromCarUi: Boolean, onOwned: () -> Unit = {}): Boolean {
    // Clicks from the car UI pass the current revision, which lets allowed() accept a borrowed
    // screen if nothing changed since.
    val clickRevision = if (fromCarUi) synchronized(this) { revision } else null
    return claim(clickRevision, { true }, onOwned, announceIfBlocked = true, screenOnly = false) ==
      Claim.ACCEPTED
  }

  @Synchronized
  fun ownedScreenRevision() = screenRevision.takeIf { screen.phoneOwns }

  fun claimStartupScreen(): Long? {
    var owned: Long? = null
    // owned is set by the onClaimed callback inside claim and is returned only when the claim was
    // ACCEPTED.
    val claimed = claim(null, { true }, { owned = ownedScreenRevision() }, announceIfBlocked = true, screenOnly = true)
    return owned.takeIf { claimed == Claim.ACCEPTED }
  }

  /**
   * Only a missing constraint or the values 100 and 500 permit a user claim.
   */
  private fun allowsUser(constraint: Int?) = constraint == null || constraint == 100 || constraint == 500

  /**
   * With borrowers present, a claim passes only if clickRevision still equals revision and every
   * borrower permits it; a null clickRevision is then always refused.
   */
  private fun allowed(clickRevision: Long?) = (screen.owner == 1L || allowsUser(screen.constraint)) &&
    (screen.borrowers.isEmpty() || (revision == clickRevision && screen.borrowers.all { allowsUser(it.constraint) }))

  enum class Claim { ACCEPTED, BLOCKED, CHANGED, NOT_ACCEPTED, CANCELLED }

  private fun claim(
    clickRevision: Long?,
    active: () -> Boolean,
    onClaimed: () -> Unit,
    announceIfBlocked: Boolean,
    screenOnly: Boolean,
  ): Claim {
    val prepared = synchronized(this) {
      if (!active()) return Claim.CANCELLED
      val observedRevision = if (screenOnly) screenRevision else revision
      val alreadyOwned = screen.phoneOwns
      val allowed = allowed(clickRevision)
      if (!allowed && !announceIfBlocked) return Claim.BLOCKED
      // When the screen is claimable but not yet owned, the announcement shows a fresh phone-owned
      // screen next to the current audio.
      val announcement = if (alreadyOwned || !allowed) resources()
        else listOf(Resource(1L).describe(), audio.describe())
      // onClaimed runs under the lock, before publishing.
      if (alreadyOwned) onClaimed()
      PreparedClaim(observedRevision, alreadyOwned, allowed, announcement)
    }
    // Publishing happens outside the lock, so the state can change meanwhile; everything is
    // checked again below.
    val accepted = publish(prepared.announcement)
    return synchronized(this) {
      if (!active()) return Claim.CANCELLED
      if (!prepared.constraintAllows || !allowed(clickRevision)) return Claim.BLOCKED
      val currentRevision = if (screenOnly) screenRevision else revision
      // For example, revision 5 is read, change() runs during publish and makes it 6, so the
      // result is CHANGED.
      if (currentRevision != prepared.changeRevision) return Claim.CHANGED
      if (!accepted) return Claim.NOT_ACCEPTED
      if (!prepared.alreadyOwned) {
        // Only now is the screen model reset to phone ownership.
        screen = Resource(1L)
        revision++
        screenRevision++
        notifyScreen(false)
        onClaimed()
      }
      Claim.ACCEPTED
    }
  }

  /**
   * A newer id, or cancelUi setting zero, turns older attempts into no-ops.
   */
  private fun isRequestActive(id: Long, active: () -> Boolean) = currentRequest == id && active()

  // The first attempt uses the click revision; up to three attempts run 300 ms apart
  // while the screen stays claimable and the claim changed or was not accepted.
  @Synchronized
  fun requestUi(
    id: Long,
    alive: () -> Boolean,
    onAttempt: (Int) -> Unit,
    onOwned: () -> Unit,
    result: (Int, Claim, Boolean) -> Unit,
  ) {
    // Zero means no request, since cancelUi and closeRequests reset currentRequest to 0.
    if (id == 0L || requests.isShutdown) return
    currentRequest = id
    val clickRevision = revision

    fun run(attemptNumber: Int) {
      synchronized(this) { if (!isRequestActive(id, alive)) return; onAttempt(attemptNumber) }
      // Later attempts pass null, so a borrowed screen blocks them.
      val clickSnapshot = clickRevision.takeIf { attemptNumber == 1 }
      val outcome = claim(clickSnapshot, { isRequestActive(id, alive) }, onOwned, false, screenOnly = false)
      synchronized(this) {
        if (!isRequestActive(id, alive)) return
        // Retries happen only while the car still owns the screen and a claim without a click
        // revision would be allowed.
        val retry = attemptNumber < 3 && !screen.phoneOwns && allowed(null) &&
          (outcome == Claim.CHANGED || outcome == Claim.NOT_ACCEPTED)
        result(attemptNumber, outcome, retry)
        if (retry) scheduled = requests.schedule({ run(attemptNumber + 1) }, 300, TimeUnit.MILLISECONDS)
      }
    }

    // A new request cancels the pending attempt of the previous one.
    scheduled?.cancel(true)
    scheduled = requests.schedule({ run(1) }, 0, TimeUnit.MILLISECONDS)
  }

  @Synchronized
  fun cancelUi(id: Long) {
    // Ids other than the current request are ignored.
    if (id != currentRequest) return
    currentRequest = 0L
    scheduled?.cancel(true)
  }

  @Synchronized
  fun closeRequests() {
    currentRequest = 0
    // After shutdown requestUi returns at once.
    requests.shutdownNow()
  }
}
