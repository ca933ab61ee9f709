package co.garlador.garlador;

/**
 * Gives the identity of this installation, which the API keeps the user's data under.
 */
interface IdentityProvider {
  String getIdentity();
}
