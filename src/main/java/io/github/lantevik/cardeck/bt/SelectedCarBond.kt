/*
 * Debounces bond readings so a lone UNPAIRED shows as CHECKING; both writers are synchronized and
 * state is volatile for readers on other threads.
 */
package io.github.lantevik.cardeck.bt

/**
 * Bond state of the saved car. A single UNPAIRED read is reported as CHECKING;
 * only a repeated one (or a system removal) is reported as UNPAIRED.
 */
class SelectedCarBond {
    enum class State {
        LISTED, DIRECT, PAIRING, CHECKING, UNPAIRED, UNREADABLE, ADAPTER_OFF
    }

    @Volatile
    var state: State = State.CHECKING
        private set
    private var absentReads = 0

    @Synchronized
    fun observe(value: State): State {
        // The counter caps at 2, so UNPAIRED then UNPAIRED gives CHECKING then UNPAIRED; any other
        // value resets it.
        absentReads = if (value == State.UNPAIRED) (absentReads + 1).coerceAtMost(2) else 0
        state = if (absentReads == 1) State.CHECKING else value
        return state
    }

    @Synchronized
    fun removedBySystem() {
        absentReads = 2
        state = State.UNPAIRED
    }
}
