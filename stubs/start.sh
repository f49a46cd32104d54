#!/bin/bash
# Starts the stub servers (Stubs.java) in the network namespace qvn: veth qvn0 (10.213.7.1) on the
# host, qvn1 (10.213.7.2-4) inside. Run as root from anywhere; paths are relative to the repo root.
set -e
cd "$(dirname "$0")/.."
T=target/stubs
stubs/stop.sh
ip netns add qvn
ip link add qvn0 type veth peer name qvn1
ip link set qvn1 netns qvn
ip addr add 10.213.7.1/24 dev qvn0
ip link set qvn0 up
for a in 2 3 4; do ip netns exec qvn ip addr add 10.213.7.$a/24 dev qvn1; done
ip netns exec qvn ip link set qvn1 up
ip netns exec qvn ip link set lo up
rm -rf $T/classes
mkdir -p $T/classes
javac -d $T/classes stubs/*.java
printf '127.0.0.1 localhost\n10.213.7.2 dir1.example dir2.example servers.example lookup.example relay.quavono.org www.cqlist.example www.netlog.example www.quavono.org proxy1.example proxy2.example proxy3.example\n' > $T/hosts
if [ ! -f $T/server.p12 ] || [ ! -f $T/truststore.p12 ]; then
	rm -f $T/server.p12 $T/truststore.p12 $T/server.pem
	keytool -genkeypair -alias stubs -keyalg RSA -keysize 2048 -validity 3650 -dname CN=www.quavono.org \
		-ext SAN=dns:www.quavono.org,dns:www.cqlist.example,dns:www.netlog.example,dns:lookup.example \
		-storetype PKCS12 -keystore $T/server.p12 -storepass changeit -keypass changeit
	keytool -exportcert -rfc -alias stubs -keystore $T/server.p12 -storepass changeit -file $T/server.pem
	keytool -importcert -noprompt -alias stubs -file $T/server.pem -storetype PKCS12 -keystore $T/truststore.p12 -storepass changeit
fi
ip netns exec qvn java -Dfile.encoding=UTF-8 -cp $T/classes Stubs stubs $T/server.p12 changeit > $T/stubs.log 2>&1 &
echo $! > $T/stubs.pid
for i in $(seq 100); do
	if timeout 1 bash -c 'exec 3<>/dev/tcp/10.213.7.2/9000' 2>/dev/null; then echo "stubs running (pid $(cat $T/stubs.pid), log $T/stubs.log)"; exit 0; fi
	if ! kill -0 "$(cat $T/stubs.pid)" 2>/dev/null; then break; fi
	sleep 0.3
done
echo "stubs did not start; see $T/stubs.log" >&2
tail -20 $T/stubs.log >&2
exit 1
