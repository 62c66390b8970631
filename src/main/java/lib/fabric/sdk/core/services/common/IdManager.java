package lib.fabric.sdk.core.services.common;

/**
 * Handed to each kit when it is initialized.
 */
public class IdManager {
}
