// Stand-in for LuckPerms (server plugin, host, not rebuilt): net.luckperms.api.context.ContextManager, only the members the mod calls (by reflection).
package net.luckperms.api.context;

import java.util.Optional;

import net.luckperms.api.model.user.User;
import net.luckperms.api.query.QueryOptions;

/** The query options (no contexts are held) a user's permissions are looked up with. */
public class ContextManager {
	private final QueryOptions staticOptions = new QueryOptions();

	public Optional<QueryOptions> getQueryOptions(User user) { return Optional.of(staticOptions); }
	public QueryOptions getStaticQueryOptions() { return staticOptions; }
}
