// Stand-in for MNN's interpreter library, which no registry here serves: the small model format that
// MNN/Interpreter.hpp describes, run as one fully connected layer on the CPU.
#include <MNN/Interpreter.hpp>
#include <cstdint>
#include <cstring>

namespace MNN {
struct Session {
    Tensor input, output;
};

Interpreter* Interpreter::createFromBuffer(const void* buffer, size_t size) {
    int32_t header[5];
    if (buffer == nullptr || size < sizeof header) return nullptr;
    memcpy(header, buffer, sizeof header);
    for (int32_t dimension : header) if (dimension <= 0) return nullptr;
    size_t inputs = (size_t)header[0] * header[1] * header[2], outputs = (size_t)header[3] * header[4];
    if (size != sizeof header + sizeof(float) * (inputs * outputs + outputs)) return nullptr;
    auto net = new Interpreter();
    net->mInputShape = {1, header[0], header[1], header[2]};
    net->mOutputShape = {1, header[3], header[4]};
    net->mWeights.resize(inputs * outputs);
    net->mBiases.resize(outputs);
    const char* floats = (const char*)buffer + sizeof header;
    memcpy(net->mWeights.data(), floats, sizeof(float) * net->mWeights.size());
    memcpy(net->mBiases.data(), floats + sizeof(float) * net->mWeights.size(), sizeof(float) * outputs);
    return net;
}

void Interpreter::destroy(Interpreter* net) { delete net; }

Session* Interpreter::createSession(const ScheduleConfig&) {
    mSessions.emplace_back(new Session{Tensor(mInputShape), Tensor(mOutputShape)});
    return mSessions.back().get();
}

ErrorCode Interpreter::runSession(Session* session) const {
    const float* input = session->input.host<float>();
    float* output = session->output.host<float>();
    size_t inputs = mWeights.size() / mBiases.size();
    for (size_t o = 0; o < mBiases.size(); o++) {
        float sum = mBiases[o];
        for (size_t i = 0; i < inputs; i++) sum += mWeights[o * inputs + i] * input[i];
        output[o] = sum;
    }
    return NO_ERROR;
}

Tensor* Interpreter::getSessionInput(const Session* session, const char*) { return const_cast<Tensor*>(&session->input); }

Tensor* Interpreter::getSessionOutput(const Session* session, const char*) { return const_cast<Tensor*>(&session->output); }
} // namespace MNN
