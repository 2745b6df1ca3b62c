/*
 * Creates user records for a unit of work and hands them to a relation. Credentials are loaded
 * into a slot and saved later with saveCredential, while an identity and its persona are created
 * and loaded at once. Each id's domain is the host in the unit's UOWHost trait, except for
 * credentials when sharing is on.
 */
package org.rallavan.coreimpl;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;

import org.flasck.jvm.FLEvalContext;
import org.rallavan.common.UOWHost;
import org.rallavan.core.RallavanCore;
import org.rallavan.core.concepts.Credential;
import org.rallavan.core.concepts.Identity;
import org.rallavan.core.concepts.IdentityAndPersona;
import org.rallavan.core.concepts.Persona;
import org.rallavan.core.fl.JVMCredential;
import org.rallavan.core.fl.JVMIdentity;
import org.rallavan.core.fl.JVMPersona;
import org.rallavan.intf.ZiIdFactory;
import org.rallavan.tdastore.gls.Relation;
import org.rallavan.tdastore.gls.UnitOfWork;
import org.rallavan.ziwsh.intf.Param;

// The core: makes the credentials, identities and personas of the users of a domain
public class RallavanServer implements RallavanCore {
	// credentials held in one place for all domains rather than in the domain of the unit of work
	public static final String CROSS_DOMAIN = "cross.domain";
	private final ZiIdFactory factory;
	private final boolean sharedCredentials;

	private record Made(Identity identity, Persona persona) implements IdentityAndPersona {
	}

	public RallavanServer(@Param("idfactory") ZiIdFactory factory, @Param("sharedCredentials") boolean sharedCredentials) {
		this.factory = factory;
		this.sharedCredentials = sharedCredentials;
	}

	@Override
	public Credential newCredential(UnitOfWork uow, Relation r, String slot, String userid) {
		// With sharing on, a user id gets the same credential id whichever domain asks.
		String domain = sharedCredentials ? CROSS_DOMAIN : host(uow);
		// The user id is URL-encoded into the name segment, so "a b@x" becomes a+b%40x and cannot
		// add extra path segments.
		JVMCredential cred = new JVMCredential((FLEvalContext) uow, factory.simple("security", domain, "credential", URLEncoder.encode(userid, StandardCharsets.UTF_8)), userid);
		r.load(slot, cred);
		return cred;
	}

	@Override
	public IdentityAndPersona newIdentity(UnitOfWork uow, Relation r, String idSlot, String personaSlot) {
		FLEvalContext cx = (FLEvalContext) uow;
		String domain = host(uow);
		JVMIdentity id = new JVMIdentity(cx, factory.nextInSequence("data", domain, "identity"));
		// The persona needs the identity's id, so the identity must be built first. Both numbers
		// come from the data-scheme sequences.
		JVMPersona p = new JVMPersona(cx, factory.nextInSequence("data", domain, "persona"), id.ziid());
		r.create(id.id(), id);
		r.create(p.id(), p);
		r.load(idSlot, id);
		r.load(personaSlot, p);
		return new Made(id, p);
	}

	@Override
	public void saveCredential(Relation r, Credential cred) {
		r.create(cred.ziid().toString(), cred);
	}

	private static String host(UnitOfWork uow) {
		return uow.trait(UOWHost.class).host;
	}

	// nothing is held statically across invocations, so there is nothing to release
	public static void destroy() {
	}
}
