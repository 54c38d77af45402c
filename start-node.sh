#!/usr/bin/env bash
# Builds the plugin and starts an Elasticsearch 7.16.3 node with it; arguments go to the node.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q package -DskipTests
mvn -B -q dependency:unpack -DoutputDirectory=target \
    -Dartifact=org.elasticsearch.distribution.integ-test-zip:elasticsearch:7.16.3:zip
es=target/elasticsearch-7.16.3/bin
"$es/elasticsearch-plugin" remove buckler >/dev/null 2>&1 || true
"$es/elasticsearch-plugin" install --batch "file://$PWD/target/buckler-1.0.zip"
exec "$es/elasticsearch" -Ehttp.type=buckler -Etransport.type=buckler "$@"
