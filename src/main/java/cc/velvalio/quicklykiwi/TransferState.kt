/*
 * Models one transfer's progress as a closed set of states; sending marks direction, and Running
 * carries transferred and total counts.
 */
package cc.velvalio.quicklykiwi

/** 一次传输的进度状态。 */
sealed interface TransferState {
    data object Idle : TransferState
    data class Waiting(val sending: Boolean) : TransferState
    data class Running(val sending: Boolean, val transferred: Long, val total: Long) : TransferState
    data class Done(val message: String) : TransferState
    data class Failed(val message: String) : TransferState
}
