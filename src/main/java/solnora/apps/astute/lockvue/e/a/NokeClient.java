package solnora.apps.astute.lockvue.e.a;

/**
 * The Noke client the lock screens create; all Noke traffic goes through LockVueBLESDK.
 */
public class NokeClient {
}
