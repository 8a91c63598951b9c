package arc.identity;

/**
 * The properties a login method establishes when it validates an identity.
 */
public class LoginIdentityProperties {
}
