package xyz.raldavex.wallet.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Shared button labels, dialog titles and texts used by the More screen.
object `ComposableSingletons$MoreKt` {

    /**
     * The icon gets no content description because the "Add" text beside it already names the
     * button; a description would make screen readers announce the action twice. The 18dp icon
     * plus the 6dp spacer puts the text 24dp from the row's start.
     */
    private val addContactButtonContent: @Composable RowScope.() -> Unit = {
        Icon(
            imageVector = Icons.Default.PersonAdd,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
        )
        Spacer(modifier = Modifier.width(6.dp))
        Text(
            text = "Add",
        )
    }

    /**
     * Each getter returns the one instance held in its val, never a new lambda. Compose can then
     * see the slot argument as unchanged between recompositions instead of getting a fresh lambda
     * on every call.
     */
    fun `getLambda$_436091161$app`(): @Composable RowScope.() -> Unit {
        return addContactButtonContent
    }

    private val rescanButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Rescan for my notes",
        )
    }

    fun `getLambda$1704455160$app`(): @Composable RowScope.() -> Unit {
        return rescanButtonContent
    }

    private val showPhraseButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Show my recovery phrase",
        )
    }

    fun `getLambda$_381911505$app`(): @Composable RowScope.() -> Unit {
        return showPhraseButtonContent
    }

    private val removeWalletButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove this wallet from the phone",
        )
    }

    fun `getLambda$1618172227$app`(): @Composable RowScope.() -> Unit {
        return removeWalletButtonContent
    }

    /**
     * Titles, labels and dialog text take no RowScope receiver because their slots are plain
     * composables. Button contents are RowScope lambdas because they fill a button's row.
     */
    private val phraseDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Your recovery phrase",
        )
    }

    fun `getLambda$_1034422250$app`(): @Composable () -> Unit {
        return phraseDialogTitle
    }

    private val closeButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Close",
        )
    }

    fun `getLambda$1155711997$app`(): @Composable RowScope.() -> Unit {
        return closeButtonContent
    }

    private val removeWalletDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Remove this wallet?",
        )
    }

    fun `getLambda$819923287$app`(): @Composable () -> Unit {
        return removeWalletDialogTitle
    }

    /**
     * This is the last warning before the encrypted phrase and local payment history are deleted.
     * Any rewording must still say that the twelve words are the only way back in.
     */
    private val removeWalletDialogText: @Composable () -> Unit = {
        Text(
            text = "This deletes the encrypted phrase and this phone's payment history. Your money is on the chain and is not affected — but the ONLY way back in is your twelve words. If you do not have them written down, stop now.",
        )
    }

    fun `getLambda$_1493881930$app`(): @Composable () -> Unit {
        return removeWalletDialogText
    }

    private val confirmRemoveButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove",
        )
    }

    fun `getLambda$_1284909762$app`(): @Composable RowScope.() -> Unit {
        return confirmRemoveButtonContent
    }

    private val keepWalletButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Keep it",
        )
    }

    fun `getLambda$_1617552900$app`(): @Composable RowScope.() -> Unit {
        return keepWalletButtonContent
    }

    private val addContactDialogTitle: @Composable () -> Unit = {
        Text(
            text = "Add a contact",
        )
    }

    fun `getLambda$_1991827404$app`(): @Composable () -> Unit {
        return addContactDialogTitle
    }

    private val nameLabel: @Composable () -> Unit = {
        Text(
            text = "Name",
        )
    }

    fun `getLambda$_730982205$app`(): @Composable () -> Unit {
        return nameLabel
    }

    private val addressLabel: @Composable () -> Unit = {
        Text(
            text = "Address",
        )
    }

    fun `getLambda$1471371180$app`(): @Composable () -> Unit {
        return addressLabel
    }

    /**
     * Sixty-four hexadecimal characters encode 32 bytes. This lambda only shows the expected
     * length as a hint and checks nothing about what is typed.
     */
    private val addressHint: @Composable () -> Unit = {
        Text(
            text = "64 hexadecimal characters",
        )
    }

    fun `getLambda$1658306879$app`(): @Composable () -> Unit {
        return addressHint
    }

    private val saveButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Save",
        )
    }

    fun `getLambda$_738456120$app`(): @Composable RowScope.() -> Unit {
        return saveButtonContent
    }

    private val cancelButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Cancel",
        )
    }

    fun `getLambda$_1753822439$app`(): @Composable RowScope.() -> Unit {
        return cancelButtonContent
    }

    /**
     * Eco, Full power and Turbo are three separate labels. They add no ordering or mapping of
     * their own.
     */
    private val ecoLabel: @Composable () -> Unit = {
        Text(
            text = "Eco",
        )
    }

    fun `getLambda$473633118$app`(): @Composable () -> Unit {
        return ecoLabel
    }

    private val fullPowerLabel: @Composable () -> Unit = {
        Text(
            text = "Full power",
        )
    }

    fun `getLambda$254324615$app`(): @Composable () -> Unit {
        return fullPowerLabel
    }

    private val turboLabel: @Composable () -> Unit = {
        Text(
            text = "Turbo",
        )
    }

    fun `getLambda$_782685786$app`(): @Composable () -> Unit {
        return turboLabel
    }

    /**
     * The stop and start labels are separate lambdas, so a caller can swap between them by state
     * while each keeps a stable instance.
     */
    private val stopMiningButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Stop mining",
        )
    }

    fun `getLambda$639559825$app`(): @Composable RowScope.() -> Unit {
        return stopMiningButtonContent
    }

    private val startMiningButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Start mining",
        )
    }

    fun `getLambda$_1773053078$app`(): @Composable RowScope.() -> Unit {
        return startMiningButtonContent
    }

    private val setPinButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Set a PIN",
        )
    }

    fun `getLambda$_1713813569$app`(): @Composable RowScope.() -> Unit {
        return setPinButtonContent
    }

    private val changePinButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Change PIN",
        )
    }

    fun `getLambda$_235948882$app`(): @Composable RowScope.() -> Unit {
        return changePinButtonContent
    }

    /**
     * This has the same text as confirmRemoveButtonContent but stays a separate instance.
     * Relabelling one button then never changes the other.
     */
    private val removePinButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Remove",
        )
    }

    fun `getLambda$1306639225$app`(): @Composable RowScope.() -> Unit {
        return removePinButtonContent
    }

    private val lockNowButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Lock now",
        )
    }

    fun `getLambda$1805363914$app`(): @Composable RowScope.() -> Unit {
        return lockNowButtonContent
    }

    private val copyButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Copy",
        )
    }

    fun `getLambda$_2053110871$app`(): @Composable RowScope.() -> Unit {
        return copyButtonContent
    }

    private val checkAgainButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Check again",
        )
    }

    fun `getLambda$_229591269$app`(): @Composable RowScope.() -> Unit {
        return checkAgainButtonContent
    }

    private val openSettingButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Open the setting",
        )
    }

    fun `getLambda$989176648$app`(): @Composable RowScope.() -> Unit {
        return openSettingButtonContent
    }

    private val tryAgainButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Try again",
        )
    }

    fun `getLambda$924285964$app`(): @Composable RowScope.() -> Unit {
        return tryAgainButtonContent
    }

    private val checkUpdatesButtonContent: @Composable RowScope.() -> Unit = {
        Text(
            text = "Check for updates",
        )
    }

    fun `getLambda$1160455787$app`(): @Composable RowScope.() -> Unit {
        return checkUpdatesButtonContent
    }
}
