#!/usr/bin/env bash
# Starts a local six-node Redis Cluster on 127.0.0.1 ports 7000-7005 (three masters, three
# replicas); its data lives in .redis-cluster/, which git ignores. Run again, it leaves a
# running cluster alone.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v redis-server >/dev/null; then
    apt-get update && apt-get install -y redis-server redis-tools
fi
if [ "$(redis-cli -p 7000 cluster info 2>/dev/null | tr -d '\r' | grep cluster_state)" = "cluster_state:ok" ]; then
    exit 0
fi
nodes=()
for port in 7000 7001 7002 7003 7004 7005; do
    mkdir -p ".redis-cluster/$port"
    redis-cli -p "$port" ping >/dev/null 2>&1 || redis-server --port "$port" --bind 127.0.0.1 \
        --cluster-enabled yes --cluster-config-file nodes.conf --dir "$PWD/.redis-cluster/$port" \
        --appendonly no --save '' --daemonize yes --logfile "$PWD/.redis-cluster/$port/redis.log"
    nodes+=("127.0.0.1:$port")
done
for port in 7000 7001 7002 7003 7004 7005; do
    until redis-cli -p "$port" ping >/dev/null 2>&1; do sleep 0.2; done
done
if [ "$(redis-cli -p 7000 cluster info | tr -d '\r' | grep cluster_known_nodes)" != "cluster_known_nodes:6" ]; then
    redis-cli --cluster create "${nodes[@]}" --cluster-replicas 1 --cluster-yes
fi
until [ "$(redis-cli -p 7000 cluster info | tr -d '\r' | grep cluster_state)" = "cluster_state:ok" ]; do
    sleep 0.5
done
