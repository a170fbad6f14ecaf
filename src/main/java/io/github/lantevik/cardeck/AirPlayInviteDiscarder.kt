/*
 * Passes each invite it receives straight to the advertiser's discardInvite.
 */
package io.github.lantevik.cardeck

import io.github.lantevik.cardeck.net.CarPlayCtrlAdvertiser
import io.github.lantevik.cardeck.net.CarPlayCtrlInvite

internal class AirPlayInviteDiscarder(
    advertiser: CarPlayCtrlAdvertiser,
) : (CarPlayCtrlInvite) -> Unit by advertiser::discardInvite
