// Stand-in for LuckPerms (server plugin, host, not rebuilt): net.luckperms.api.query.QueryOptions, only the members the mod calls (by reflection).
package net.luckperms.api.query;

/** Options of a permission query (no contexts are held; named by the mod only as a parameter type). */
public class QueryOptions {
}
